package com.rallanix.kin.mcs.plugin;

import com.ibm.tivoli.monitoring.install.utils.ras.RAS;
import com.ibm.tivoli.monitoring.install.utils.ras.RASLevel;

import java.awt.Frame;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Base class for component configuration plugins. The factory fills every setter-backed field and
 * the class loader, then calls init(), so subclasses can rely on these values from init() onward.
 */
public abstract class McsPlugin {
	private String  m_candleHome;
	private String  m_platformCode;
	private String  m_compCode;
	private String  m_instance;
	private ClassLoader m_loader;

	/**
	 * Starts empty, and setEnv swaps null for an empty table, so getEnv never returns null.
	 */
	private Hashtable m_env = new Hashtable();
	private Properties m_iniSettings;

	protected McsPlugin() {
	
	}
	
	/**
	 * API method to set the ClassLoader for this plugin.
	 * @param loader The classloader
	 */
	void setPluginClassLoader(ClassLoader loader) {
		// Package-private, so only code in this package, such as the factory, can assign the
		// loader.
		m_loader = loader;
	}
	
	/**
	 * Returns the ClassLoader for this plugin.
	 */
	public ClassLoader getPluginClassLoader() {
		return m_loader;
	}

	/**
	 * API method invoked by the framework after the construction of the
	 * Plugin object for initializing purposes.  It may throw a McsPluginException
	 * in case of error.
	 * <p>The default implementation does nothing.
	 *
	 * @throws McsPluginException
	 */
	public void init() throws McsPluginException {

	}

	/**
	 * Returns the key value for a given config.ini key. The component code prefix
	 * (e.g. KXX_) is added automatically. If the key is not found, an exception
	 * is thrown if the caller set the 'required' parameter to true, otherwise
	 * a null is returned.
	 *
	 * @param key The ini key
	 * @param required Whether a missing key is an error
	 * @return The value of the key, or null if not found and not required
	 * @throws McsPluginException If the key is required and not found
	 */
	public String getIniSetting(String key,boolean required) throws McsPluginException {
		// The flag is boxed because the trace call takes objects.
		RAS.entry(RASLevel.DEBUG_MID,key,new Boolean(required));

		// Prefix rule: component code "kyn" and key "PORT" give "KYN_PORT". Called before
		// setCompCode and setIniSettings, this throws NullPointerException.
		String fullKey = m_compCode.toUpperCase()+"_"+key;
		String property = m_iniSettings.getProperty(fullKey);
		if(property == null) {
			if(required) {
				McsPluginException mpexc = new McsPluginException("Can't find property key: "+fullKey);
				RAS.exception(mpexc);
				throw mpexc;
			} else {
				RAS.exit(RASLevel.DEBUG_MID);
				return null;
			}
		}
		RAS.exit(RASLevel.DEBUG_MID,property);
		return property;
	}

	/**
	 * Checks the given environment hashtable.
	 * <p>The default implementation returns null.
	 *
	 * @param env
	 * @return null
	 * @throws McsPluginException
	 */
	public Hashtable checkEnv(Hashtable env) throws McsPluginException {
		return null;
	}

	/**
	 * Interactive GUI invocation of the plugin.
	 *
	 * @param parentFrame The parent frame
	 * @throws McsPluginException
	 */
	public abstract void guiConfig(Frame parentFrame) throws McsPluginException;

	/**
	 * Interactive console invocation of the plugin.
	 *
	 * @throws McsPluginException
	 */
	public abstract void ttyConfig()  throws McsPluginException;

	/**
	 * Silent configuration using the given input file.
	 *
	 * @param importFile Filename of the input file
	 * @throws McsPluginException
	 */
	public abstract void silentConfig(String importFile) throws McsPluginException;

	/**
	 * Returns true if the user canceled the GUI configuration, false otherwise.
	 *
	 * @return Whether the GUI configuration was canceled
	 */
	public abstract boolean isGuiConfigCanceled();

	public String getProdArch() {
		return m_platformCode;
	}
	
	public String getCandleHome() {
		return m_candleHome;
	}
	
	public String getCompCode() {
		return m_compCode;
	}
	
	public void setProdArch(String platformCode) {
		this.m_platformCode = platformCode;
	}

	public void setCandleHome(String candleHome) {
		this.m_candleHome = candleHome;
	}

	public void setCompCode(String compCode) {
		this.m_compCode = compCode;
	}

	/**
	 * Save the environment object being passed; a null value is replaced
	 * by an empty hashtable.
	 *
	 * At creation time McsPluginFactory calls this method to save an
	 * hashtable with perhaps custom parameter defined.
	 *
	 * @param env
	 */
	public void setEnv(Hashtable env) {
		// Keeps getEnv non-null for plugins that read it without checking.
		if(env != null) {
			m_env = env;
		} else {
			m_env = new Hashtable();
		}
	}

	public Hashtable getEnv() {
		return m_env;
	}

	/**
	 * Returns the absolute name of the ProdHome.
	 * The pattern followed is that ProdHome is under CandleHome.
	 *
	 * @return The absolute path of CandleHome/platform/component
	 */
	public String getProdHome() {
		// Example: home "/opt/home", platform "hp11", code "kyn" give "/opt/home/hp11/kyn",
		// because File drops the trailing separator. Unset fields appear as "null" in the path.
		return new File(m_candleHome,m_platformCode+File.separatorChar+m_compCode+File.separatorChar).getAbsolutePath();
	}

	public Properties getIniSettings() {
		return m_iniSettings;
	}

	/**
	 * The McsPluginFactory invokes this method so that
	 * the plugin can have easy access to the ini file settings.
	 * @param iniSettings
	 */
	public void setIniSettings(Properties iniSettings) {
		m_iniSettings = iniSettings;
	}

	public String getInstance() {
		return m_instance;
	}
	
	public void setInstance(String instance) {
		this.m_instance = instance;
	}
	
}
