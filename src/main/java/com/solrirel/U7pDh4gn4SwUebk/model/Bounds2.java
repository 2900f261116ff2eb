/*
 * Value type holding a node's position and size. The with methods return new instances, so a
 * Bounds2 can be shared between the nodes and undo records without being altered.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import java.util.Objects;

/**
 * The immutable position and size of a node in model coordinates. The with... methods return
 * changed copies.
 */
public final class Bounds2 {
	private final double x;
	private final double y;
	private final double width;
	private final double height;

	public Bounds2(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public Bounds2 withPosition(double newX, double newY) {
		return new Bounds2(newX, newY, width, height);
	}

	public Bounds2 withSize(double newWidth, double newHeight) {
		return new Bounds2(x, y, newWidth, newHeight);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Bounds2))
			return false;
		Bounds2 other = (Bounds2) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This agrees
		// with the boxed hashing in hashCode.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
				&& Double.compare(width, other.width) == 0 && Double.compare(height, other.height) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, width, height);
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + ", " + width + " x " + height + "]";
	}
}
