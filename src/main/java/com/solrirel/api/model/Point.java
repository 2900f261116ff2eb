/*
 * Holds two doubles with value equality; copy returns a new instance with the same coordinates.
 */
package com.solrirel.api.model;

import java.util.Objects;

/**
 * An immutable position in model coordinates (bendpoints, label offsets, node positions).
 */
public final class Point {
	private final double x;
	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public Point copy() {
		return new Point(x, y);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Point))
			return false;
		Point other = (Point) obj;
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the Double
		// hashes that Objects.hash combines.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
