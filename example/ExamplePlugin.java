import com.rallanix.kin.mcs.plugin.McsPlugin;
import com.rallanix.kin.mcs.plugin.McsPluginException;

import java.awt.Frame;

/**
 * Example plugin, the plugin author's part: init() prints what the framework handed it.
 */
public class ExamplePlugin extends McsPlugin {

	public void init() throws McsPluginException {
		System.out.println("prodHome: " + getProdHome());
		System.out.println("PORT: " + getIniSetting("PORT", true));
		System.out.println("env: " + getEnv());
	}

	public void guiConfig(Frame parentFrame) {
	}

	public void ttyConfig() {
	}

	public void silentConfig(String importFile) {
	}

	public boolean isGuiConfigCanceled() {
		return false;
	}
}
