package com.solvara.client;

/**
 * The texture-override value that asks CRL to pick the providing pack itself instead of naming a
 * pack or a custom source.
 */
public final class AutomaticSelection {
	public static final String AUTOMATIC = "crl:automatic";

	private AutomaticSelection() {
	}

	/**
	 * True only for the exact automatic marker; null gives false.
	 */
	public static boolean isAutomaticOverride(String overrideValue) {
		return AUTOMATIC.equals(overrideValue);
	}
}
