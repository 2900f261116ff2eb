/*
 * Checks EigenSolver on a labelled, symmetric 3 by 3 matrix. The eigenvectors and eigenvalues must
 * rebuild the matrix and satisfy M v = lambda v. The square root must square back to the matrix,
 * and a non-square matrix is refused already in the constructor.
 */
package com.solrirel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

class EigenSolverTest {

	/** A symmetric, positive definite matrix whose rows and columns are labelled. */
	private static Matrix<String, String> covariance() {
		List<String> labels = List.of("a", "b", "c");
		// column-major: the first three values are the first column
		return new Matrix<>(labels, labels, new double[] { 4, 2, 0.6, 2, 3, 0.4, 0.6, 0.4, 1 });
	}

	@Test
	void eigenvectorsAndValuesRebuildTheMatrix() throws Exception {
		Matrix<String, String> m = covariance();
		EigenSolver<String, String> solver = new EigenSolver<>(m);
		Matrix<String, String> v = solver.getEigenvectors();
		double[] values = solver.getRealEigenvalues();
		// The eigenvector matrix keeps the row labels of the input.
		assertEquals(m.getRowKeys(), v.getRowKeys());
		// V diag(values) V' gives back the matrix, entry by entry
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				double sum = 0;
				for (int k = 0; k < 3; k++)
					sum += v.get(i, k) * values[k] * v.get(j, k);
				assertEquals(m.get(i, j), sum, 1e-10);
			}
		// each column is an eigenvector: M v = lambda v
		Matrix<String, String> mv = m.multiply(v);
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < 3; i++)
				assertEquals(values[k] * v.get(i, k), mv.get(i, k), 1e-10);
	}

	@Test
	void theSquareRootSquaredIsTheMatrix() throws Exception {
		Matrix<String, String> m = covariance();
		Matrix<String, String> root = new EigenSolver<>(m).getSquareRoot();
		Matrix<String, String> square = root.multiply(root);
		// The root keeps the column labels of the input.
		assertEquals(List.of("a", "b", "c"), root.getColumnKeys());
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(m.get(i, j), square.get(i, j), 1e-10);
	}

	@Test
	void aNonSquareMatrixCannotBeDecomposed() {
		Matrix<String, String> wide = new Matrix<>(List.of("a", "b"), List.of("x", "y", "z"));
		// The 2 by 3 matrix fails as soon as the solver is built, before any result is asked for.
		assertThrows(EigenSolver.EigenException.class, () -> new EigenSolver<>(wide));
	}
}
