package com.solrirel.license.floating4;

import com.solrirel.analysis.common.DataChecks;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.ModelError;

/**
 * Logistic Regression algorithm for the binary outcome
 * 
 */
class LogisticRegression<R, Y, X> {

	// output
	private double[] predictions, variances;
	private double logLikelihood;

	// data
	private double[] targets;
	private Matrix<R, X> design;
	private Weighting context;

	private Matrix<R, Y> basis;
	private int rowCount, columnCount;

	// iteration
	private int iteration;
	private double lastChange;

	/**
	 * Instantiates the regression
	 * 
	 * @param data    single-column matrix of target values
	 * @param design  design matrix of predictors
	 * @param context weighting passed to the matrix products
	 */
	public LogisticRegression(Matrix<R, Y> data, Matrix<R, X> design, Weighting context) {
		// instance variables
		this.targets = data.getColumn(0);
		this.basis = data;
		this.design = design;
		this.context = context;

		assert data.columns() == 1;
		assert data.rows() == design.rows();

		// initialization
		checkData();

		this.rowCount = data.rows();
		this.columnCount = design.columns();
		this.predictions = new double[rowCount];
		this.variances = new double[rowCount];
	}

	/**
	 * Updates the regression predictions for given array of parameters
	 * 
	 */
	private void updatePredictions(double[] parameters) {
		Matrix<X, Y> row = new Matrix<>(design.getColumnKeys(), basis.getColumnKeys());
		row.setColumn(0, parameters);

		double[] xb = design.applyWeights(row, context).getColumn(0);
		double logLikelihood = 0;

		for (int i = 0; i < rowCount; i++) {
			// Logistic function. For example, xb = 0 gives p = 0.5 and variance 0.25.
			double prediction = 1 / (1 + Math.exp(-xb[i]));
			this.predictions[i] = prediction;
			this.variances[i] = prediction * (1 - prediction);

			// log-likelihood
			double target = targets[i];
			logLikelihood += target * Math.log(prediction) + (1 - target) * Math.log(1 - prediction);
		}

		this.logLikelihood = logLikelihood;
	}

	/**
	 * Computes gradient vector
	 * 
	 */
	private double[] computeGradient() {
		double[] gradient = new double[columnCount];

		for (int i = 0; i < columnCount; i++) {
			double value = 0;
			for (int j = 0; j < rowCount; j++)
				value += (predictions[j] - targets[j]) * design.get(j, i);
			gradient[i] = value;
		}

		return gradient;
	}

	// access to results

	public Matrix<R, Y> getPredictions() {
		return new Matrix<>(basis.getRowKeys(), basis.getColumnKeys(), predictions);
	}

	public double getLogLikelihood() {
		return logLikelihood;
	}

	public Matrix<X, X> getHessian() {
		// Builds X'WX, where W holds p(1 - p) for each row.
		Matrix<R, X> weighted = design.copy();
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < columnCount; j++)
				weighted.set(i, j, design.get(i, j) * variances[i]);
		return design.transpose().applyWeights(weighted, context);
	}

	/**
	 * Checks whether data is not corrupted
	 * 
	 */
	public void checkData() {
		if (!DataChecks.isBinary(targets))
			ModelError.PROBLEM_WITH_DATAFILE.throwError();
	}

	/**
	 * Fits the regression to the given array of initial parameters.
	 * 
	 * @param parameters     initial parameters
	 * @param maxIterations  max number of iterations
	 * @param convergenceMax convergence threshold
	 */
	public void fit(double[] parameters, int maxIterations, double convergenceMax) {
		iteration = 0;
		// Predictions and variances must reflect the starting parameters before the first gradient
		// and Hessian are built from them.
		updatePredictions(parameters);
		double oldLL = logLikelihood;

		do {
			double[] gradient = computeGradient();
			Matrix startMatrix = new Matrix<>(parameters, 1);
			Matrix deltaMatrix = new Matrix<>(gradient, 1);

			// Newton-Raphson step: new = old - H^-1 * g, with H = X'WX and g = X'(p - y) both
			// taken at the current parameters.
			double[] newBeta = startMatrix.subtract(getHessian().inverse().multiply(deltaMatrix)).getColumn(0);
			updatePredictions(newBeta);

			// update
			this.lastChange = Math.abs(oldLL - this.logLikelihood);
			oldLL = this.logLikelihood;
			// Writes the estimates back into the caller's array, so it must hold at least
			// columnCount entries.
			System.arraycopy(newBeta, 0, parameters, 0, columnCount);
			iteration++;

		} while (iteration <= maxIterations && lastChange > convergenceMax);
	}

	// access to fitted parameters

	public int getIterations() {
		// The loop runs up to maxIterations + 1 passes, and this returns one less than the count.
		// With maxIterations 0, one pass runs and this returns 0.
		return iteration - 1;
	}

	public double getLastChange() {
		return lastChange;
	}

}
