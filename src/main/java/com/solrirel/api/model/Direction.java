/*
 * Each constant holds a unit offset, and adding dx and dy moves a position one step. For example,
 * LEFT turns (5, 5) into (4, 5).
 */
package com.solrirel.api.model;

/**
 * A direction on the canvas in which the selected elements move (keys W, A, S, D).
 */
public enum Direction {
	TOP(0, -1),
	BOTTOM(0, 1),
	LEFT(-1, 0),
	RIGHT(1, 0);

	private final int dx;
	private final int dy;

	Direction(int dx, int dy) {
		this.dx = dx;
		this.dy = dy;
	}

	/** -1, 0 or 1: the step along the x axis. */
	public int getDx() {
		return dx;
	}

	/** -1, 0 or 1: the step along the y axis (y grows downwards). */
	public int getDy() {
		return dy;
	}
}
