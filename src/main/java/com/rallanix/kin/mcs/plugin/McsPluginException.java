package com.rallanix.kin.mcs.plugin;

/**
 * Checked exception thrown by the plugin framework and by plugins when
 * a plugin cannot be created, initialized or configured.
 */
public class McsPluginException extends Exception {

	/**
	 * @param message The reason of the failure
	 */
	public McsPluginException(String message) {
		super(message);
	}
}
