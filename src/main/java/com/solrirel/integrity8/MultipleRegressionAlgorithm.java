/*
 * Fits a weighted linear regression and fills an AppEntry with coefficients, tests, fit measures
 * and diagnostics. estimate builds a design matrix with a leading column of ones and solves the
 * weighted normal equations through an LU inverse. Unless coefficientsOnly is set, it reuses that
 * inverse and the residuals in standardErrors, the analysis of variance, the Breusch-Pagan test
 * and the collinearity helpers. Case weights and weighted statistics come from the inherited
 * context, which is also passed to the report that createReport builds.
 */
package com.solrirel.integrity8;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.multipleregression.MultipleRegressionAlgorithmSettings;
import com.solrirel.api.settings.multipleregression.MultipleRegressionStandardErrors;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing9.Translation;

/**
 * Ordinary least squares regression of the dependent variable on the independent variables with
 * an intercept, weighted by the case weights of a weighting column. Standard errors are the
 * classical ones or, as the settings say, the heteroskedasticity-consistent HC3 or HC4 ones.
 */
public class MultipleRegressionAlgorithm extends AbstractAlgorithm<Dataset, AppEntry> {

	/** A resample of a bootstrap run needs the coefficients and R² only, not the diagnostics. */
	private final boolean coefficientsOnly;

	/**
	 * With coefficientsOnly true, estimate returns right after the coefficient tables and leaves
	 * every test and diagnostic unset.
	 */
	public MultipleRegressionAlgorithm(boolean coefficientsOnly) {
		super(AlgorithmType.MULTIPLE_REGRESSION);
		this.coefficientsOnly = coefficientsOnly;
	}

	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected AppEntry estimate(Dataset data, ModelFileSettings settings) {
		MultipleRegressionAlgorithmSettings regressionSettings = settings.getMultipleRegressionAlgorithmSettings();
		Matrix<String, Construct2> table = data.getDataTable();
		List<Construct2> independents = data.getIndependentVariables();
		int n = table.rows();
		int k = independents.size();
		// p counts the intercept plus the k independents; for example, three independents give
		// four design columns and four coefficients.
		int p = k + 1;

		double[] y = table.getColumn(data.getDependentVariable());
		double[][] x = new double[n][p];
		// Column 0 of ones carries the intercept, so b[0] is the intercept and b[j] belongs to
		// independents.get(j - 1).
		for (int i = 0; i < n; i++)
			x[i][0] = 1;
		for (int j = 0; j < k; j++) {
			double[] column = table.getColumn(independents.get(j));
			for (int i = 0; i < n; i++)
				x[i][j + 1] = column[i];
		}
		// Passing false wraps x without copying it.
		RealMatrix design = new Array2DRowRealMatrix(x, false);
		// weighted least squares with the weighting column's case weights, (X'WX)^-1 X'Wy: a case of
		// weight 2 counts as two cases
		double[] w = context.getWeights();
		RealMatrix weightedTranspose = design.transpose();
		// Scaling column i of X' by w[i] yields X'W; with no weights the loop does nothing and the
		// fit is ordinary least squares.
		for (int i = 0; w != null && i < n; i++)
			weightedTranspose.setColumnVector(i, weightedTranspose.getColumnVector(i).mapMultiply(w[i]));
		// count is the effective sample size; for example, weights 1, 2 and 1 give 4 rather than
		// 3.
		double count = w == null ? n : ScaleStatistics.sum(w);
		// The inverse of X'WX is kept because both the classical and the sandwich standard errors
		// reuse it; a singular cross-product, such as one from perfectly collinear independents,
		// makes the LU solver throw.
		RealMatrix crossInverse = new LUDecomposition(weightedTranspose.multiply(design)).getSolver().getInverse();
		double[] b = crossInverse.operate(weightedTranspose.operate(y));
		double[] fitted = design.operate(b);
		double[] e = new double[n];
		for (int i = 0; i < n; i++)
			e[i] = y[i] - fitted[i];

		// The mean, the total sum of squares and the error sum of squares are all computed with
		// the context, so they agree with count.
		double yMean = ScaleStatistics.weightedMean(y, context);
		double sst = ScaleStatistics.sumSquaredDeviations(y, yMean, context), sse = ScaleStatistics.sumOfSquares(e, context);
		// For example, count 100 and p 4 give 96 error degrees of freedom.
		double dfError = count - p;
		double rSquare = 1 - sse / sst;

		AppEntry result = new AppEntry();
		result.setObservationCount((int) Math.round(count));
		// the residual degrees of freedom plus the intercept (the report subtracts one)
		result.setResidualDegrees((int) Math.round(dfError) + 1);
		result.setRSquare(rSquare);
		// For example, R² 0.5, count 100 and dfError 96 give 1 - 0.5 * 99 / 96 = 0.484.
		result.setAdjustedRSquare(1 - (1 - rSquare) * (count - 1) / dfError);

		List<String> rowNames = new ArrayList<>();
		rowNames.add(Translation.MultipleRegressionAlgorithm_intercept.translation());
		independents.forEach(variable -> rowNames.add(variable.getCaption()));
		List<String> dependent = List.of(data.getDependentVariable().getCaption());

		double yDeviation = ScaleStatistics.standardDeviation(y, context);
		// Each slope is scaled by its variable's weighted standard deviation over the dependent's;
		// standardized[0] stays 0 for the intercept.
		double[] standardized = new double[p];
		for (int j = 1; j < p; j++)
			standardized[j] = b[j] * ScaleStatistics.standardDeviation(table.getColumn(independents.get(j - 1)), context)
					/ yDeviation;
		result.unstandardizedCoefficients(new Matrix<>(rowNames, dependent, b));
		result.standardizedCoefficients(new Matrix<>(rowNames, dependent, standardized));
		List<Construct2> outcome = List.of(data.getDependentVariable());
		// Dropping index 0 removes the intercept, so these tables line up with the independents
		// list.
		result.setPathCoefficients(new Matrix<>(independents, outcome, Arrays.copyOfRange(b, 1, p)));
		result.setTotalEffects(new Matrix<>(independents, outcome, Arrays.copyOfRange(standardized, 1, p)));
		if (coefficientsOnly)
			return result;

		double mse = sse / dfError;
		double[] se = standardErrors(regressionSettings.getStandardErrorType(), design, crossInverse, e, mse, w, count);
		TDistribution t = new TDistribution(dfError);
		double[] tValues = new double[p];
		double[] pValues = new double[p];
		// Two-sided critical value: a significance level of 0.05 takes the 0.975 quantile of t
		// with dfError degrees of freedom.
		double quantile = t.inverseCumulativeProbability(1 - regressionSettings.getSignificanceLevel() / 2);
		// The column labels show the two tail points; for example, 0.05 gives 2.5% and 97.5%.
		Matrix<String, String> intervals = new Matrix<>(rowNames, List.of(
				String.format("%.1f%%", 100 * regressionSettings.getSignificanceLevel() / 2),
				String.format("%.1f%%", 100 * (1 - regressionSettings.getSignificanceLevel() / 2))));
		for (int j = 0; j < p; j++) {
			tValues[j] = b[j] / se[j];
			pValues[j] = 2 * (1 - t.cumulativeProbability(Math.abs(tValues[j])))
					/ regressionSettings.getTestType().getNumber();
			intervals.set(j, 0, b[j] - quantile * se[j]);
			intervals.set(j, 1, b[j] + quantile * se[j]);
		}
		result.standardErrors(new Matrix<>(rowNames, dependent, se));
		result.tValues(new Matrix<>(rowNames, dependent, tValues));
		result.pValues(new Matrix<>(rowNames, dependent, pValues));
		result.setPathTValues(new Matrix<>(independents, outcome, Arrays.copyOfRange(tValues, 1, p)));
		result.setPathPValues(new Matrix<>(independents, outcome, Arrays.copyOfRange(pValues, 1, p)));
		result.confidenceIntervals(intervals);

		// The regression sum of squares is the remainder of the total, so F = (ssr / k) / mse; for
		// example, ssr 60, k 3 and mse 2 give F = 10.
		double ssr = sst - sse;
		result.totalSumOfSquares(sst);
		result.errorSumOfSquares(sse);
		result.errorMeanSquare(mse);
		result.regressionSumOfSquares(ssr);
		result.regressionDegreesOfFreedom(k);
		result.regressionMeanSquare(ssr / k);
		result.setFValue(ssr / k / mse);
		// Upper-tail probability of F with k and dfError degrees of freedom.
		result.setFPValue(1 - new FDistribution(k, dfError).cumulativeProbability(ssr / k / mse));

		double dw = 0;
		// Durbin-Watson compares successive residuals in table row order; the numerator ignores
		// the weights, while sse was computed with the context.
		for (int i = 1; i < n; i++)
			dw += (e[i] - e[i - 1]) * (e[i] - e[i - 1]);
		result.setDurbinWatson(dw / sse);

		List<String> cases = table.getRowKeys();
		List<Construct2> outcomeColumn = List.of(data.getDependentVariable());
		result.residuals(new Matrix<>(cases, outcomeColumn, e));
		result.predictedValues(new Matrix<>(cases, outcomeColumn, fitted));
		result.dependentValues(new Matrix<>(cases, outcomeColumn, y));
		// The residual and predicted descriptives cover the raw cases and ignore the weights.
		result.residualDescriptives(describe(e, dependent));
		result.predictedDescriptives(describe(fitted, dependent));
		result.breuschPaganTest(breuschPagan(design, e, sse / n, dependent));
		result.collinearityStatistics(collinearityStatistics(table, independents, rowNames, context));
		// The VIF column is reused as outerLoadings, keyed by the independents instead of by
		// caption strings.
		result.setOuterLoadings(new Matrix<>(independents, Arrays.asList(Translation.MultipleRegressionAlgorithm_vif.translation()),
				result.collinearityStatistics().getColumn(0)));
		result.collinearityDiagnostics(collinearityDiagnostics(design));
		// Covariances and correlations span every column of the data table.
		result.covariances(table.covarianceMatrix(context));
		result.correlations(table.correlationMatrix(context));
		return result;
	}

	/**
	 * Classical standard errors from the residual mean square, or the sandwich estimators HC3
	 * (squared residuals over (1-h)²) and HC4 (over (1-h) to the power min(4, n h / p)); each case's
	 * term counts its weight times, n being the sum of the weights.
	 */
	static double[] standardErrors(MultipleRegressionStandardErrors type, RealMatrix design, RealMatrix crossInverse,
			double[] e, double mse, double[] w, double cases) {
		int n = design.getRowDimension();
		int p = design.getColumnDimension();
		RealMatrix covariance;
		// A null type falls back to the classical covariance, mse times (X'WX)^-1.
		if (type == null || type == MultipleRegressionStandardErrors.NORMAL) {
			covariance = crossInverse.scalarMultiply(mse);
		} else {
			RealMatrix meat = new Array2DRowRealMatrix(p, p);
			for (int i = 0; i < n; i++) {
				double[] row = design.getRow(i);
				// h is the leverage of case i, x_i' (X'WX)^-1 x_i.
				double h = new Array2DRowRealMatrix(row).transpose().multiply(crossInverse)
						.operate(row)[0];
				// HC4 discounts high-leverage cases more: with cases 100 and p 4, leverage 0.08
				// gives power 2, and leverage 0.2 would give 5, which is capped at 4.
				double power = type == MultipleRegressionStandardErrors.HC3 ? 2 : Math.min(4, cases * h / p);
				double weight = (w == null ? 1 : w[i]) * e[i] * e[i] / Math.pow(1 - h, power);
				for (int a = 0; a < p; a++)
					for (int c = 0; c < p; c++)
						meat.addToEntry(a, c, weight * row[a] * row[c]);
			}
			// Sandwich form: the bread (X'WX)^-1 sits on both sides of the weighted sum of the e²
			// x x' terms.
			covariance = crossInverse.multiply(meat).multiply(crossInverse);
		}
		double[] se = new double[p];
		for (int j = 0; j < p; j++)
			se[j] = Math.sqrt(covariance.getEntry(j, j));
		return se;
	}

	private static Matrix<String, String> describe(double[] values, List<String> column) {
		// DescriptiveStatistics reports the sample standard deviation with divisor n - 1 and
		// counts every case once.
		DescriptiveStatistics statistics = new DescriptiveStatistics(values);
		return new Matrix<>(Arrays.asList(Translation.ImportDataFileDialog_mean.translation(), Translation.ImportDataFileDialog_min.translation(),
				Translation.ImportDataFileDialog_max.translation(), Translation.ImportDataFileDialog_standard_deviation.translation()),
				column, new double[] { statistics.getMean(), statistics.getMin(), statistics.getMax(),
						statistics.getStandardDeviation() });
	}

	/** Koenker's studentized form: n R² of the squared residuals regressed on the design. */
	private static Matrix<String, String> breuschPagan(RealMatrix design, double[] e, double variance,
			List<String> column) {
		int n = e.length;
		int p = design.getColumnDimension();
		double[] u = new double[n];
		for (int i = 0; i < n; i++)
			u[i] = e[i] * e[i];
		// The auxiliary regression of the squared residuals is unweighted, whatever weights the
		// main fit used.
		RealMatrix crossInverse = new LUDecomposition(design.transpose().multiply(design)).getSolver().getInverse();
		double[] fitted = design.operate(crossInverse.operate(design.transpose().operate(u)));
		double mean = new DescriptiveStatistics(u).getMean();
		double total = 0, residual = 0;
		for (int i = 0; i < n; i++) {
			total += (u[i] - mean) * (u[i] - mean);
			residual += (u[i] - fitted[i]) * (u[i] - fitted[i]);
		}
		// n times the R² of that regression; for example, n 100 and R² 0.05 give 5, tested on p -
		// 1 degrees of freedom, which is 3 with three independents.
		double statistic = n * (1 - residual / total);
		Matrix<String, String> test = new Matrix<>(Arrays.asList(Translation.MultipleRegressionAlgorithm_test_statistic.translation(),
				Translation.MultipleRegressionAlgorithm_df.translation(), Translation.MultipleRegressionAlgorithm_p_value.translation()),
				column, new double[] { statistic, p - 1, 1 - new ChiSquaredDistribution(p - 1).cumulativeProbability(statistic) });
		test.setTitle(Translation.MultipleRegressionAlgorithm_breusch_pagan_test);
		return test;
	}

	/** VIF of each independent variable: 1 / (1 - R²) of its regression on the others. */
	private static Matrix<String, String> collinearityStatistics(Matrix<String, Construct2> table,
			List<Construct2> independents, List<String> rowNames, Weighting weighting) {
		Matrix<String, String> statistics = new Matrix<>(rowNames.subList(1, rowNames.size()),
				Arrays.asList(Translation.MultipleRegressionAlgorithm_vif.translation()));
		int k = independents.size();
		// With fewer than two independents there is nothing to regress on, so the VIF is 1; with
		// none, the row list after the intercept is empty and so is the table.
		if (k < 2) {
			statistics.fill(1);
			return statistics;
		}
		RealMatrix correlations = table.selectColumns(independents.stream().mapToInt(table::columnIndex).toArray())
				.correlationMatrix(weighting).toRealMatrix();
		// The diagonal of the inverse correlation matrix equals 1 / (1 - R²) of each variable
		// regressed on the others; for example, R² 0.8 gives a VIF of 5.
		RealMatrix inverse = new LUDecomposition(correlations).getSolver().getInverse();
		for (int j = 0; j < k; j++)
			statistics.set(j, 0, inverse.getEntry(j, j));
		statistics.setTitle(Translation.MultipleRegressionAlgorithm_collinearity_statistics);
		return statistics;
	}

	/**
	 * Eigenvalues of the cross-product matrix of the design with columns scaled to unit length,
	 * and condition indices (square root of the largest eigenvalue over each).
	 */
	private static Matrix<String, String> collinearityDiagnostics(RealMatrix design) {
		int p = design.getColumnDimension();
		// Works on a copy so the unit-length scaling leaves the fitted design untouched; the
		// intercept column is scaled too.
		RealMatrix scaled = design.copy();
		for (int j = 0; j < p; j++) {
			double length = scaled.getColumnVector(j).getNorm();
			scaled.setColumnVector(j, scaled.getColumnVector(j).mapDivide(length));
		}
		double[] eigenvalues = new EigenDecomposition(scaled.transpose().multiply(scaled)).getRealEigenvalues();
		// The eigenvalues are sorted ascending, then read from the end, so dimension 1 holds the
		// largest eigenvalue and a condition index of 1.
		Arrays.sort(eigenvalues);
		List<String> dimensions = new ArrayList<>();
		for (int j = 1; j <= p; j++)
			dimensions.add(String.valueOf(j));
		Matrix<String, String> diagnostics = new Matrix<>(dimensions, Arrays.asList(
				Translation.MultipleRegressionAlgorithm_eigenvalue.translation(),
				Translation.MultipleRegressionAlgorithm_condition_index.translation()));
		for (int j = 0; j < p; j++) {
			double eigenvalue = eigenvalues[p - 1 - j];
			diagnostics.set(j, 0, eigenvalue);
			// For example, a largest eigenvalue of 3.6 and an eigenvalue of 0.004 give sqrt(900) =
			// 30, which Canvas marks POOR.
			diagnostics.set(j, 1, Math.sqrt(eigenvalues[p - 1] / eigenvalue));
		}
		return diagnostics;
	}

	@Override
	protected AbstractReport<Dataset, AppEntry> createReport(Dataset data, AppEntry result, ModelFileSettings settings) {
		return new MultipleRegressionOutput(context, data, result, settings);
	}
}
