package com.solrirel.booking.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.solrirel.license.client.Model;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

import lombok.Getter;

public class SeriesSplitter extends SplitterBase {
	@Getter
	private AdjacencyMatrix<Model> source;
	@Getter
	private Matrix<Model, Model> matrix;

	public SeriesSplitter(AdjacencyMatrix<Model> source, Matrix<Model, Model> matrix,
			Map<String, List<MatrixPoint>> groups) {
		super(MatrixType.PSI, groups);
		this.source = source;
		this.matrix = matrix;
	}

	// Ungrouped points with an infinite value as single groups, followed by the existing groups.
	@Override
	public List<List<MatrixPoint>> buildInfiniteGroups() {
		List<List<MatrixPoint>> result = new ArrayList<>();
		source.stream(true).filter((d) -> Double.isInfinite(matrix.valueAt(d)))
				.filter((d) -> groups.values().stream().flatMap((l) -> l.stream()).noneMatch(d::equals))
				.map(List::of).forEach(result::add);
		groups.entrySet().stream().map(Map.Entry::getValue).forEach(result::add);
		return result;
	}

	@Override
	public List<List<MatrixPoint>> buildFiniteGroups() {
		List<List<MatrixPoint>> result = new ArrayList<>();
		source.stream(true).filter((d) -> groups.values().stream().flatMap((l) -> l.stream()).noneMatch(d::equals))
				.filter((d) -> Double.isFinite(matrix.valueAt(d))).map(List::of).forEach(result::add);
		return result;
	}
}
