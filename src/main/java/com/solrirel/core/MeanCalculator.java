package com.solrirel.core;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;

public final class MeanCalculator {

	private MeanCalculator() {
	}

	public static double[] subtract(double[] x, double[] y) {
		assert (x.length == y.length);
		double[] result = new double[x.length];
		for (int i = 0; i < x.length; i++)
			result[i] = x[i] - y[i];
		return result;
	}

	public static double[] weightedColumnMeans(Matrix<String, Construct2> originalMatrix,
			Weighting weighting) {
		double[] means = new double[originalMatrix.rows()];
		double columns = originalMatrix.columns();

		for (int j = 0; j < originalMatrix.columns(); j++) {
			means = WeightedVectors.accumulate(means,
					ScaleStatistics.scaledValues(originalMatrix.getColumn(j), weighting), weighting);
		}
		return WeightedVectors.divideByCount(means, columns, weighting);
	}

	public static double[] caseSubsetMeans(Matrix<String, Construct2> originalMatrix, Construct3 path,
			List<Construct2> coordinates, Weighting weighting) {
		double[] means = new double[originalMatrix.rows()];
		double columns = coordinates.size();
		
		for (Construct2 coordinate : coordinates) {
			means = WeightedVectors.accumulate(means, ScaleStatistics.scaledValues(originalMatrix.getColumn(coordinate), weighting), weighting);
		}
		return WeightedVectors.divideByCount(means, columns, weighting);
	}

}
