package com.ibm.tivoli.monitoring.deployment.config.ui.uiext;

/**
 * Stand-in for the installer UI's holder of the loader that plugin classes are loaded
 * through: it keeps the loader that it is given.
 */
public class ClassLoaderHelper {
	private static ClassLoader m_classLoader;

	public static void setClassLoader(ClassLoader loader) {
		m_classLoader = loader;
	}
}
