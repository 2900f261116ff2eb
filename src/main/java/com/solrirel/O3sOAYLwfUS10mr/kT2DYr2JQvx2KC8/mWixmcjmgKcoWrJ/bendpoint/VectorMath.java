/*
 * Plane vector helpers used to place connection bendpoints.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.geometry.Point2D;

/**
 * Plane geometry for laying out connections.
 */
public final class VectorMath {

	private VectorMath() {
	}

	/**
	 * The point beside the middle of the line from a to b, at the given distance from the line: a
	 * positive distance lies on the left of the direction from a to b, a negative one on the
	 * right. Two connections in opposite directions get bendpoints on both sides this way. For
	 * equal points the middle itself is returned.
	 */
	public static Point2D pointAtDistance(Point2D a, Point2D b, double distance) {
		Point2D middle = a.midpoint(b);
		Point2D direction = b.subtract(a);
		if (direction.magnitude() == 0) {
			return middle;
		}
		// Rotates the direction a quarter turn and scales it to length 1. Example: a=(0,0),
		// b=(10,0) and distance 5 give the normal (0,-1) and the point (5,-5), above the line in
		// y-down screen coordinates; swapping a and b gives (5,5).
		Point2D normal = new Point2D(direction.getY(), -direction.getX()).normalize();
		return middle.add(normal.multiply(distance));
	}
}
