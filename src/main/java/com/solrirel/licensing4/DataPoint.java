/*
 * An immutable point holding its coordinates, an optional label and an optional per-point symbol
 * shape and colour. The shorter constructors leave the optional parts null, and Lombok generates
 * the getters.
 */
package com.solrirel.licensing4;

import lombok.Getter;

/**
 * One point of a chart series, with an optional label shown beside it.
 */
@Getter
public class DataPoint {
	private final double x;
	private final double y;
	private final String label;
	/** The shape and colour of this point's symbol; null takes those of its series. */
	private final SymbolShape shape;
	private final String color;

	public DataPoint(double x, double y) {
		this(x, y, null);
	}

	public DataPoint(double x, double y, String label) {
		this(x, y, label, null, null);
	}

	public DataPoint(double x, double y, String label, SymbolShape shape, String color) {
		this.x = x;
		this.y = y;
		this.label = label;
		this.shape = shape;
		this.color = color;
	}
}
