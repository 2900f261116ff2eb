/*
 * Fixes a palette of web colour strings for icon rings, twelve numbered ring colours and five
 * accents, converted to JavaFX colours on demand.
 */
package com.solrirel.ui;

import javafx.scene.paint.Color;

/**
 * Colour of the ring drawn around a toolbar icon ({@link com.solrirel.licensing.icons.Icon#withRing}).
 * The accent colours mark the model types.
 */
public enum RingColor {

	RING_01("#2e86de"), RING_02("#10ac84"), RING_03("#ee5253"), RING_04("#ff9f43"), RING_05("#5f27cd"),
	RING_06("#0abde3"), RING_07("#222f3e"), RING_08("#f368e0"), RING_09("#01a3a4"), RING_10("#c8d6e5"),
	RING_11("#feca57"), RING_12("#576574"),
	/**
	 * The accents reuse the hex values of numbered rings (ACCENT_PLS has RING_01's value) but
	 * remain distinct constants.
	 */
	ACCENT_PLS("#2e86de"), ACCENT_REGRESSION("#10ac84"), ACCENT_PROCESS("#ff9f43"), ACCENT_CBSEM("#5f27cd"),
	ACCENT_GSCA("#ee5253");

	private final String web;

	RingColor(String web) {
		this.web = web;
	}

	public Color getColor() {
		// Color.web parses the text again on every call.
		return Color.web(web);
	}

	public String getWebColor() {
		return web;
	}
}
