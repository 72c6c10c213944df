/*
 * Tests McsPluginFactory.createPlugin against a candle home built per test in a temporary folder,
 * holding config/<code>_config.ini with keys prefixed by the upper-cased code and an empty
 * lib/plugin.jar. A two-letter code, trimmed, gets a leading "k", a three-letter code is kept, and
 * other lengths are refused. A missing ini file yields null, while missing keys or unusable plugin
 * classes raise McsPluginException with fixed messages. The factory replaces the thread's context
 * loader, so each test restores it afterwards.
 */
package com.rallanix.kin.mcs.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tivoli.monitoring.deployment.config.ui.uiext.ClassLoaderHelper;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads plugins through McsPluginFactory from candle homes written in a temporary folder.
 */
class McsPluginFactoryTest {
	/**
	 * Binary name, with '$' for the nested class, as the ini file must name it for loading by
	 * name.
	 */
	private static final String PLUGIN = Plugin.class.getName();

	@TempDir
	File m_home;

	/**
	 * Captured when the test instance is built, before any factory call replaces it.
	 */
	private final ClassLoader m_contextLoader = Thread.currentThread().getContextClassLoader();

	/**
	 * The plugin author's part: init() reads the required PORT setting.
	 */
	public static class Plugin extends McsPlugin {
		/**
		 * Set only by init(), so a value here proves the factory ran init() after handing over the
		 * ini settings.
		 */
		String m_port;

		public void init() throws McsPluginException {
			// The factory prefixes the key with the code, so for "kyn" this reads KYN_PORT and
			// fails when it is absent.
			m_port = getIniSetting("PORT", true);
			System.out.println("prodHome " + getProdHome());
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

	/**
	 * Cannot be instantiated by the factory.
	 */
	public static class Hidden extends Plugin {
		/**
		 * The private constructor makes the factory's reflective instantiation fail with an access
		 * error.
		 */
		private Hidden() {
		}
	}

	@AfterEach
	void restoreContextLoader() {
		Thread.currentThread().setContextClassLoader(m_contextLoader);
	}

	/**
	 * Writes config/<code>_config.ini with the given lines, and an existing lib/plugin.jar.
	 */
	private File ini(String code, String... lines) throws Exception {
		// The jar exists but is empty; a listed jar that does not exist is left out of the
		// plugin's loader URLs.
		new File(m_home, "config").mkdirs();
		new File(m_home, "lib").mkdirs();
		new File(m_home, "lib/plugin.jar").createNewFile();
		File ini = new File(m_home, "config/" + code + "_config.ini");
		// Overwrites any earlier file, so one test can rewrite the same code's ini between
		// refusals.
		Files.write(ini.toPath(), Arrays.asList(lines));
		return ini;
	}

	private McsPlugin create(String code) throws McsPluginException {
		// With a null env the plugin still gets an empty table, as pluginReadsSettingsAndContext
		// expects.
		return McsPluginFactory.createPlugin(m_home.getPath(), code, "hp11", null, null);
	}

	/**
	 * Whether this process still holds the file open, as listed in /proc/self/fd.
	 */
	private static boolean isOpen(File file) throws Exception {
		// Each entry is a link to a file this process holds open; getCanonicalFile resolves the
		// link for comparison.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	private String refusal(String code) {
		return assertThrows(McsPluginException.class, () -> create(code)).getMessage();
	}

	@Test
	void loadsConfiguredPlugin() throws Exception {
		ini("kyn", "KYN_JARS=lib/plugin.jar,lib/missing.jar", "KYN_PLUGIN=" + PLUGIN, "KYN_PORT=1920");
		Hashtable env = new Hashtable();
		env.put("USER", "me");

		// Padded two-letter code: trimmed to "yn", then prefixed to "kyn".
		Plugin plugin = (Plugin) McsPluginFactory.createPlugin(m_home.getPath(), " yn ", "hp11", env, "inst");

		assertEquals("1920", plugin.m_port);
		URL[] jars = { new File(m_home, "lib/plugin.jar").toURI().toURL() };
		// Only plugin.jar appears, because lib/missing.jar was never created.
		assertArrayEquals(jars, ((URLClassLoader) plugin.getPluginClassLoader()).getURLs());
		assertEquals(m_home.getPath(), plugin.getCandleHome());
		assertEquals("hp11", plugin.getProdArch());
		assertEquals("kyn", plugin.getCompCode());
		assertSame(env, plugin.getEnv());
		assertEquals("1920", plugin.getIniSettings().getProperty("KYN_PORT"));
		assertEquals("inst", plugin.getInstance());
		URLClassLoader context = (URLClassLoader) Thread.currentThread().getContextClassLoader();
		assertArrayEquals(jars, context.getURLs());
		// Reads the private static field to prove the helper was given the same loader the thread
		// now uses.
		Field helper = ClassLoaderHelper.class.getDeclaredField("m_classLoader");
		helper.setAccessible(true);
		assertSame(context, helper.get(null));
	}

	@Test
	void threeLetterCodeIsUsedAsGiven() throws Exception {
		ini("kab", "KAB_JARS=lib/plugin.jar", "KAB_PLUGIN=" + PLUGIN, "KAB_PORT=1");
		assertEquals("kab", create("kab").getCompCode());
	}

	@Test
	void noIniFileMeansNoPlugin() throws Exception {
		assertNull(create("yn"));
	}

	@Test
	void refusesBadCodesAndIniFiles() throws Exception {
		assertEquals("Invalid component code value: y", refusal("y"));
		assertEquals("Invalid component code value: kynx", refusal("kynx"));

		File ini = ini("kyn", "KYN_PLUGIN=" + PLUGIN);
		assertEquals("KYN_JARS key not found for ini file: " + ini, refusal("yn"));
		// The ini file must be closed even when parsing ends in a refusal.
		assertFalse(isOpen(ini));
		ini("kyn", "KYN_JARS=lib/plugin.jar");
		assertEquals("KYN_PLUGIN key not found for ini file: " + ini, refusal("yn"));
	}

	@Test
	void refusesPluginClassesThatCannotBeUsed() throws Exception {
		ini("kyn", "KYN_JARS=lib/plugin.jar", "KYN_PLUGIN=no.such.Plugin");
		assertEquals("MCS plugin class not found: no.such.Plugin", refusal("yn"));
		ini("kyn", "KYN_JARS=lib/plugin.jar", "KYN_PLUGIN=java.lang.Object");
		assertEquals("MCS plugin incompatible type: java.lang.Object", refusal("yn"));
		ini("kyn", "KYN_JARS=lib/plugin.jar", "KYN_PLUGIN=" + McsPlugin.class.getName());
		// McsPlugin is abstract, so creating it fails.
		assertTrue(refusal("yn").startsWith("MCS plugin instantiate error: "));
		ini("kyn", "KYN_JARS=lib/plugin.jar", "KYN_PLUGIN=" + Hidden.class.getName());
		assertTrue(refusal("yn").startsWith("MCS plugin access error: "));
		// The plugin's own init() fails on the missing required setting.
		ini("kyn", "KYN_JARS=lib/plugin.jar", "KYN_PLUGIN=" + PLUGIN);
		assertEquals("Can't find property key: KYN_PORT", refusal("yn"));
	}

	@Test
	void pluginReadsSettingsAndContext() throws Exception {
		ini("kyn", "KYN_JARS=lib/plugin.jar", "KYN_PLUGIN=" + PLUGIN, "KYN_PORT=1920");
		McsPlugin plugin = create("yn");

		assertEquals("1920", plugin.getIniSetting("PORT", false));
		assertNull(plugin.getIniSetting("HOST", false));
		McsPluginException e = assertThrows(McsPluginException.class, () -> plugin.getIniSetting("HOST", true));
		assertEquals("Can't find property key: KYN_HOST", e.getMessage());
		// Product home is candle home, then architecture, then component code, made absolute.
		assertEquals(new File(m_home, "hp11/kyn").getAbsolutePath(), plugin.getProdHome());
		assertTrue(plugin.getEnv().isEmpty());
	}

	@Test
	void mainLoadsThePluginOfTheWorkingFolder() throws Exception {
		ini("kyn", "KYN_JARS=lib/plugin.jar", "KYN_PLUGIN=" + PLUGIN, "KYN_PORT=1920");
		// Runs main in its own JVM with the home as working folder; the trace output on standard
		// error is discarded so standard output holds only init's line.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), McsPluginFactory.class.getName())
				.directory(m_home).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Reads all output before waitFor, so a full pipe cannot stall the child.
		String out = new String(java.getInputStream().readAllBytes());

		assertEquals(0, java.waitFor());
		// main takes the working folder as new File(".").getAbsolutePath().
		assertEquals("prodHome " + new File(m_home, "./hp11/kyn").getPath(), out.trim());
	}
}
