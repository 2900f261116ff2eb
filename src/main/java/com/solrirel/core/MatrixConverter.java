package com.solrirel.core;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

import com.solrirel.math.graph.matrix.DenseMatrix;
import com.solrirel.engine.graph.graph.GraphRealMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

/**
 * Conversion utility between {@link Matrix} and Apache Commons Math
 * matrices.
 * 
 */
final class MatrixConverter {
	
	private MatrixConverter() {
	}

	
	/**
	 * Convert a linear algebra matrix to a labeled matrix.
	 * 
	 * @param rowLabels
	 *            list of row labels
	 * @param columnLabels
	 *            list of column labels
	 * @param A
	 *            matrix to convert
	 * @return converted labeled matrix
	 */
	public static <R, C> Matrix<R, C> toLabeledMatrix(List<R> rowLabels,
			List<C> columnLabels, RealMatrix A) {
		double a[][] = A.getData();
		int rowDimension = a.length;
		// The column count comes from the first row, so A must have at least one row.
		int columnDimension = a[0].length;		
		// These size checks run only with assertions enabled; otherwise a label mismatch goes
		// straight to the Matrix constructor.
		assert rowLabels.size() == rowDimension;
		assert columnLabels.size() == columnDimension;
		// Columns are walked outermost, so data is column-major: a 2x3 matrix with rows {1,2,3}
		// and {4,5,6} becomes {1,4,2,5,3,6}.
		double data[] = new double[rowDimension * columnDimension];
		int kk = 0;		 
		for (int j = 0; j < columnDimension; j++)
			for(int i = 0; i < rowDimension; i++)
				data [kk++] = a[i][j]; 
			

		return new Matrix<R, C>(rowLabels, columnLabels, data);
	}
	
	/**
	 * Convert the linear algebra matrix to a dense matrix
	 * 
	 * @param A
	 *            matrix to convert
	 * @return converted dense matrix
	 */
	public static <R, C> DenseMatrix<R, C> toDenseMatrix(RealMatrix A) {
		double a[][] = A.getData();
		int rowDimension = a.length;
		int columnDimension = a[0].length;
		double data[] = new double[rowDimension * columnDimension];
		int kk = 0;		
		// Same column-major layout as toLabeledMatrix.
		for (int j = 0; j < columnDimension; j++)
			for(int i = 0; i < rowDimension; i++)
				data [kk++] = a[i][j]; 				

		return new DenseMatrix<R, C>(rowDimension, columnDimension, data);
	}

	/**
	 * Convert the linear algebra matrix to a labeled matrix
	 * 
	 * @param A
	 *            matrix to convert
	 * @return converted labeled matrix
	 */
	public static <R, C> Matrix<R, C> toTable(RealMatrix A) {
		double a[][] = A.getData();
		int rowDimension = a.length;
		int columnDimension = a[0].length;
		double data[] = new double[rowDimension * columnDimension];
		int kk = 0;	
		for (int j = 0; j < columnDimension; j++)
			for(int i = 0; i < rowDimension; i++)
				data [kk++] = a[i][j]; 	

		// No labels are given here; only the column count tells Matrix how to split the
		// column-major data.
		return new Matrix<R, C>(data, columnDimension);
	}

	/**
	 * Convert a labeled matrix to a linear algebra matrix.
	 * 
	 * @param M
	 *            matrix to convert
	 * @return converted linear algebra matrix
	 */
	public static RealMatrix toRealMatrix(Matrix<?, ?> M) {
		return new GraphRealMatrix(M.rows(), M.columns(), M.values());
	}
	
	/**
	 * Convert a dense matrix to a linear algebra matrix.
	 * 
	 * @param M
	 *            matrix to convert
	 * @return converted linear algebra matrix
	 */	
	public static <R, C> RealMatrix toRealMatrix(DenseMatrix<R, C> M) {
		return new GraphRealMatrix(M.rows(), M.columns(), M.values());
	}

}
