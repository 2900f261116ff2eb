package com.solrirel.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

abstract class SplitterBase {
	private MatrixType kind;
	protected Map<String, List<MatrixPoint>> groups;

	public abstract List<List<MatrixPoint>> buildInfiniteGroups();

	public abstract List<List<MatrixPoint>> buildFiniteGroups();

	@lombok.Generated
	public SplitterBase(MatrixType kind, Map<String, List<MatrixPoint>> groups) {
		this.kind = kind;
		this.groups = groups;
	}

	@lombok.Generated
	public MatrixType getKind() {
		return this.kind;
	}

	@lombok.Generated
	public Map<String, List<MatrixPoint>> getGroups() {
		return this.groups;
	}

	/**
	 * Free parameters: each ungrouped point whose value is infinite (not fixed) on its own,
	 * followed by the equality groups.
	 */
	protected List<List<MatrixPoint>> infiniteGroups(List<MatrixPoint> points, Matrix<?, ?> values) {
		List<List<MatrixPoint>> result = new java.util.ArrayList<>();
		points.stream().filter(d -> Double.isInfinite(values.valueAt(d))).filter(d -> !isGrouped(d))
				.map(List::of).forEach(result::add);
		result.addAll(groups.values());
		return result;
	}

	/** Fixed parameters: each ungrouped point with a finite value, on its own. */
	protected List<List<MatrixPoint>> finiteGroups(List<MatrixPoint> points, Matrix<?, ?> values) {
		List<List<MatrixPoint>> result = new java.util.ArrayList<>();
		points.stream().filter(d -> !isGrouped(d)).filter(d -> Double.isFinite(values.valueAt(d)))
				.map(List::of).forEach(result::add);
		return result;
	}

	private boolean isGrouped(MatrixPoint point) {
		return groups.values().stream().flatMap(List::stream).anyMatch(point::equals);
	}

	/** The cells of a pattern matrix that are not zero, as points (x = row, y = column). */
	protected static List<MatrixPoint> nonZeroPoints(Matrix<?, ?> pattern) {
		List<MatrixPoint> points = new java.util.ArrayList<>();
		for (int j = 0; j < pattern.columns(); j++)
			for (int i = 0; i < pattern.rows(); i++)
				if (pattern.get(i, j) != 0)
					points.add(new MatrixPoint(i, j));
		return points;
	}
}
