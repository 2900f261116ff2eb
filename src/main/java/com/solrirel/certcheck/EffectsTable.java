/*
 * Combines several highlighters into one Reducer. reduce asks each in list order and returns the
 * first non-null mark, so an earlier highlighter wins a cell that several would mark.
 */
package com.solrirel.certcheck;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

/**
 * The style of a table of estimates: the highlighters that mark its cells, asked in the order
 * they were added; the first that marks a cell decides. A new style marks nothing, so the table
 * shows plain values.
 */
public class EffectsTable implements Reducer<Double> {

	private final List<Reducer<Double>> highlighters = new ArrayList<>();

	public EffectsTable() {
	}

	public EffectsTable(List<? extends Reducer<Double>> highlighters) {
		// Copies the given list, so later changes to it do not reach this style.
		this.highlighters.addAll(highlighters);
	}

	/** Adds a highlighter asked after the ones already there. */
	public EffectsTable add(Reducer<Double> highlighter) {
		highlighters.add(highlighter);
		return this;
	}

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		for (Reducer<Double> highlighter : highlighters) {
			RangeContext mark = highlighter.reduce(row, column, value, table);
			if (mark != null) {
				return mark;
			}
		}
		// No highlighter marked the cell, or there are none; null leaves the cell plain.
		return null;
	}
}
