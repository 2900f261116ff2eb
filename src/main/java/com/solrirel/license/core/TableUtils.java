package com.solrirel.license.core;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TableUtils {

	
	private TableUtils() {
	}
	

	public static <R, C> Matrix<R, C> copyTable(Matrix<Link<R, C>, String> matrix, int value) {

		return remapTable(matrix, value, e -> e, e -> e);

	}
	
	
	public static <X,Y,R, C> Matrix<X, Y> remapTable(Matrix<Link<R, C>, String> matrix, int value, Function<R,X> rowMapper, Function<C, Y> columnMapper ) {

		List<Link<R, C>> coordinates = matrix.getRowKeys();
		
		List<X> rowHeader = coordinates.stream().map(Link::getLeft).map(rowMapper::apply).distinct().collect(Collectors.toList());
		List<Y> columnHeader = coordinates.stream().map(Link::getRight).map(columnMapper::apply).distinct().collect(Collectors.toList());

		// a cell that no link names is missing, not zero
		double[] missing = new double[rowHeader.size() * columnHeader.size()];
		java.util.Arrays.fill(missing, Double.NaN);
		Matrix<X, Y> structure = new Matrix<>(rowHeader, columnHeader, missing);

		coordinates.forEach(coordinate -> structure.setValue(rowMapper.apply(coordinate.getLeft()),
				columnMapper.apply(coordinate.getRight()), matrix.get(matrix.rowIndex(coordinate), value)));

		return structure;

	}

	

	
}
