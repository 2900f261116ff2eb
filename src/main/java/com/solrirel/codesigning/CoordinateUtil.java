/*
 * Clamps diagram coordinates to zero or more and scales them by a factor of 1 per axis, rounding
 * the result to an int.
 */
package com.solrirel.codesigning;

/**
 * Converts coordinates and sizes of the old XML diagram files to the pixels of the model editor.
 * Both use one pixel per unit, so a value is kept; negative values become 0, since the editor
 * canvas starts at the origin.
 */
final class CoordinateUtil {

	private static final double SCALE_X = 1.0;
	private static final double SCALE_Y = 1.0;

	private CoordinateUtil() {
	}

	static int scaleX(int x) {
		// For example, −5 becomes 0 and 120 stays 120. The rounding only matters if a scale is
		// changed to something other than 1.
		return (int) Math.round(Math.max(0, x) * SCALE_X);
	}

	static int scaleY(int y) {
		return (int) Math.round(Math.max(0, y) * SCALE_Y);
	}
}
