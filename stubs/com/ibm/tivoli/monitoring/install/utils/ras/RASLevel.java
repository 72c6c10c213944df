package com.ibm.tivoli.monitoring.install.utils.ras;

/**
 * Stand-in for the installer's trace levels, written from the framework's calls: only the
 * levels that it uses.
 */
public enum RASLevel {
	DEBUG_MIN,
	DEBUG_MID
}
