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

	public DataPoint(double x, double y) {
		this(x, y, null);
	}

	public DataPoint(double x, double y, String label) {
		this.x = x;
		this.y = y;
		this.label = label;
	}
}
