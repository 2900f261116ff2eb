/*
 * Supplies the fixed palette and the rules for cycling through it. colorForIndex wraps any index,
 * negative ones included, into the palette, and forIndex pairs the colours with symbol shapes.
 */
package com.solrirel.licensing4;

import javafx.util.Pair;

/**
 * The colours and symbol shapes charts start with before the user changes them.
 */
public final class StyleDefaults {

	/** The colours given to the series (and IPMA points) one after another. */
	private static final String[] PALETTE = { "#4d66cc", "#cc4d4d", "#4dcc66", "#cc9a4d", "#8c4dcc", "#4dbfcc",
			"#cc4da5", "#7f7f7f" };

	private StyleDefaults() {
	}

	public static String defaultColor() {
		return PALETTE[0];
	}

	/** The colour of a series a chart shows lighter, e.g. values below a threshold. */
	public static String secondaryColor() {
		return "#b3bfe6";
	}

	public static String colorForIndex(int index) {
		// floorMod keeps negative indices in range: -1 gives the last colour.
		return PALETTE[Math.floorMod(index, PALETTE.length)];
	}

	/**
	 * The symbol shape and colour of the index-th point or series: the colours run through the
	 * palette, and the shape changes each time the palette starts again, so the first
	 * palette-size times shape-count indices get distinct pairs.
	 */
	public static Pair<SymbolShape, String> forIndex(int index) {
		SymbolShape[] shapes = SymbolShape.values();
		int i = Math.floorMod(index, PALETTE.length * shapes.length);
		// Indices 0 to 7 use the first shape with each of the eight colours. Index 8 starts the
		// second shape if SymbolShape has more than one; otherwise it wraps back to the same pair
		// as index 0.
		return new Pair<>(shapes[i / PALETTE.length], PALETTE[i % PALETTE.length]);
	}
}
