package com.solrirel.core;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

/**
 * An eigendecomposition of a matrix.
 * 
 */
public final class EigenSolver<R, C> {

	/**
	 * Kept for its labels, which are put back on the results.
	 */
	private Matrix<R, C> labeledMatrix;
	private EigenDecomposition decomposition;

	public EigenSolver(Matrix<R, C> labeledMatrix) throws EigenException {
		this.labeledMatrix = labeledMatrix;
		// Any failure while converting or decomposing, errors included, is rethrown as the checked
		// EigenException with the original as its cause.
		try {
			decomposition = new EigenDecomposition(
					MatrixConverter.toRealMatrix(labeledMatrix));

		} catch (Throwable th) {
			throw new EigenException(th);
		}
	}
	
	public static class EigenException extends Exception {
		private static final long SERIAL_VERSION = 1L;

		public EigenException(Throwable th) {
			super(th);
		}

		public EigenException() {
			super("");
		}
	}

	/**
	 * Returns the square root of the decomposed matrix. The square root can be
	 * computed only for positive definite matrices (otherwise, the square root
	 * is made of complex numbers).
	 * 
	 * @return square root of the decomposed matrix
	 */
	public Matrix<R, R> getSquareRoot() {
		RealMatrix squareRoot = decomposition.getSquareRoot();
		// The square root is square, so the row labels name both of its axes.
		return MatrixConverter.toLabeledMatrix(labeledMatrix.getRowKeys(),
				labeledMatrix.getRowKeys(), squareRoot);
	}

	/**
	 * Returns eigenvectors from the decomposition.
	 * 
	 * @return eigenvectors of the decomposed matrix (as columns)
	 */
	public Matrix<R, C> getEigenvectors() {
		// The columns of V are the eigenvectors, in the same order as getRealEigenvalues().
		RealMatrix v = decomposition.getV();
		return MatrixConverter.toLabeledMatrix(labeledMatrix.getRowKeys(),
				labeledMatrix.getColumnKeys(), v);
	}

	/**
	 * Returns the real parts of the eigenvalues from the decomposition.
	 * 
	 * @return real parts of the eigenvalues of the decomposed matrix
	 */
	public double[] getRealEigenvalues() {
		return decomposition.getRealEigenvalues();
	}
}
