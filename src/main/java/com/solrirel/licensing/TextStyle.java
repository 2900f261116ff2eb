package com.solrirel.licensing;

/**
 * Text style colors. If specifying the name, use lower case and dash instead of
 * underscore.
 * 
 */
public enum TextStyle {

	RING_00_TEXT,
	RING_01_TEXT,
	RING_02_TEXT,
	RING_03_TEXT,
	RING_04_TEXT,
	RING_05_TEXT,
	RING_06_TEXT,
	RING_07_TEXT,
	RING_08_TEXT,
	RING_09_TEXT,
	RING_10_TEXT,
	RING_11_TEXT,
	RING_12_TEXT,
	ACCENT_PLS_TEXT,
	ACCENT_REGRESSION_TEXT,
	ACCENT_PROCESS_TEXT,
	ACCENT_CBSEM_TEXT,
	ACCENT_GSCA_TEXT;
	
	/**
	 * Produces a CSS name in lower case with dashes: RING_00_TEXT gives "-fx-ring-00-text".
	 * Renaming a constant changes that name.
	 */
	public String cssName() {
		return String.format("-fx-%s", name().toLowerCase().replace("_", "-"));
	}
}
