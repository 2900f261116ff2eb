/*
 * Runs the principal component analysis on a generated model of nine indicators in three blocks of
 * three. Its eigenvalue table is checked against commons-math, which supplies the eigenvalues of
 * the Pearson correlation matrix of all nine columns. The eigenvalues must come in descending
 * order, their proportions must sum to one, and the cumulative column must end at one. The first
 * block's unrotated loadings must then reproduce that block's correlations.
 */
package com.solrirel.license6.pls.algorithms.pca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity.check.PlsPcaParameters;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.SmallPlsModel;

/**
 * The components of all indicators and of one block against commons-math's eigen decomposition
 * of the indicators' correlation matrix.
 */
class PcaAlgorithmTest {

	@Test
	void eigenvaluesAndLoadingsAreThoseOfTheCorrelationMatrix() {
		WeightingModelReport model = SmallPlsModel.create(120, 3, 3);
		PlsPcaParameters result = new PcaAlgorithm().createStageEstimator(model, new ModelFileSettings(), ProgressReporter.noOp());

		// The primary table is copied into a plain 120 by 9 array because PearsonsCorrelation
		// takes rows of doubles.
		double[][] rows = new double[120][9];
		for (int i = 0; i < 120; i++)
			for (int c = 0; c < 9; c++)
				rows[i][c] = model.getPrimaryTable().get(i, c);
		double[][] correlations = new PearsonsCorrelation(rows).getCorrelationMatrix().getData();
		double[] expected = new EigenDecomposition(new Array2DRowRealMatrix(correlations)).getRealEigenvalues();
		// Arrays.sort orders ascending, so expected[8 - k] is the k-th largest eigenvalue,
		// matching the table's descending rows.
		Arrays.sort(expected);
		Matrix<String, String> table = result.getPcaAnalysis().getEigenvalueTable();
		double total = 0;
		for (int k = 0; k < 9; k++) {
			assertEquals(expected[8 - k], table.get(k, 0), 1e-9);
			total += table.get(k, 1);
		}
		assertEquals(1, total, 1e-12);
		assertEquals(1, table.get(8, 2), 1e-12);

		// the first block's loadings reproduce its correlations: L L' = R
		Matrix<?, String> loadings = result.getConstructResults().values().iterator().next().getUnrotatedLoadings();
		for (int a = 0; a < 3; a++)
			for (int b = 0; b < 3; b++) {
				double sum = 0;
				for (int k = 0; k < 3; k++)
					sum += loadings.get(a, k) * loadings.get(b, k);
				assertEquals(correlations[a][b], sum, 1e-9);
			}
	}
}
