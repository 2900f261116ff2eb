/*
 * Builds result tables that pair each valid original statistic with its bootstrap mean and a lower
 * and upper confidence bound. The three public methods differ only in how they pick cells and
 * label rows: by (row, column) links, by the first column, or by every cell with a combined text
 * label. All of them get their column headers from buildLabels and their bounds from
 * computeInterval. Cells whose original value fails NumberChecks.isValid get no output row.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.core.NumberChecks;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BootstrapIntervalCalculator {
	
	/**
	 * Compute confidence interval
	 */
	public <R,C> Matrix<Link<R,C>,String> bootstrapMatrix(BootstrapResult<R,C> bootstrapResult, 
			Matrix<R,C> original, List<Link<R,C>> rowLabels, 
			ConfidenceIntervalMethod confidenceIntervalMethod, TailType tailType, 
			double alpha) {
		
		Matrix<R,C> bootstrapMean = bootstrapResult.getMean();
		
		// Output columns are, in order, original value, bootstrap mean, lower bound and upper
		// bound, matching the set calls at indices 0 to 3 below.
		List<String> columnLabels = buildLabels(alpha, tailType);

		Matrix<Link<R,C>,String> bootstrap = new Matrix<>(rowLabels, columnLabels);
		
		MatrixBuilder<Link<R,C>,String> bootstrapBuilder = MatrixBuilder.of(bootstrap);
		
		
		for (int row = 0; row < bootstrap.rows(); row++) {
			Link<R,C> link = bootstrap.getRowKey(row);
			// The link's left key selects the row and its right key the column of original, so (i,
			// j) can differ from the output row index.
			int i = original.rowIndex(link.getLeft());
			int j = original.columnIndex(link.getRight());
			double[] bounds  = new double[] {0.0, 0.0};
			double originalValue = original.get(i, j);
			if (NumberChecks.isValid(originalValue)) {
				
				
				bounds  = computeInterval(i, j, bootstrapResult, bootstrapMean, original, 
						confidenceIntervalMethod, tailType, alpha);

				
				bootstrap.set(row, 0, originalValue);
				bootstrap.set(row, 1, bootstrapMean.get(i, j));
				bootstrap.set(row, 2, bounds[0]);
				bootstrap.set(row, 3, bounds[1]);
			} else {
				// rows without a valid original value are dropped
				bootstrapBuilder.removeRow(row);
			}			

		}
		// The built matrix leaves out every row passed to removeRow in the loop.
		return bootstrapBuilder.build();
	}
	
	
	public <R,C> Matrix<R,String> bootstrapVector(BootstrapResult<R,C> bootstrapResult, 
			Matrix<R,C> original,  
			ConfidenceIntervalMethod confidenceIntervalMethod, TailType tailType, double alpha) {
		
		Matrix<R,C> bootstrapMean = bootstrapResult.getMean();
		List<String> columnLabels = buildLabels(alpha, tailType);
		Matrix<R,String> bootstrap = new Matrix<>(original.getRowKeys(), columnLabels);
		MatrixBuilder<R,String> bootstrapBuilder = MatrixBuilder.of(bootstrap);
			
		// Only column 0 of original is read, and output rows line up one-to-one with original
		// rows, so the same index addresses both the original and the mean matrix.
		for (int row = 0; row < bootstrap.rows(); row++) {
			double[] bounds  = new double[] {0.0, 0.0};
			double originalValue = original.get(row, 0);
			if (NumberChecks.isValid(originalValue)) {			
				bounds  = computeInterval(row, 0, bootstrapResult, bootstrapMean, original, 
						confidenceIntervalMethod, tailType, alpha);

				bootstrap.set(row, 0, originalValue);
				bootstrap.set(row, 1, bootstrapMean.get(row, 0));
				bootstrap.set(row, 2, bounds[0]);
				bootstrap.set(row, 3, bounds[1]);
			} else {
				bootstrapBuilder.removeRow(row);
			}
			
		}
		return bootstrapBuilder.build();
	}
	
	public <E> Matrix<String,String> bootstrapLabeled(BootstrapResult<String,E> bootstrapResult, 
			Matrix<String,E> original, ConfidenceIntervalMethod confidenceIntervalMethod, 
			TailType tailType, double alpha) {
		
		Matrix<String,E> bootstrapMean = bootstrapResult.getMean();
		List<String> columnLabels = buildLabels(alpha, tailType);
		Matrix<String,String> bootstrap = new Matrix<>(List.of(), columnLabels);
		
		
		// Cells are visited row by row and then column by column, and that traversal order is the
		// order of the output rows.
		for (int row = 0; row < original.rows(); row++) {
			for (int column = 0; column < original.columns(); column++) {
				double originalValue = original.get(row, column);
				if (NumberChecks.isValid(originalValue)) {					
					double[] bounds  = new double[] {0.0, 0.0};
					
					bounds  = computeInterval(row, column, bootstrapResult, bootstrapMean, original, 
							confidenceIntervalMethod, tailType, alpha);
					// one result row per cell, labelled "<column> <row>"
					Matrix<String, String> row2 = new Matrix<>(List.of(
							original.getColumnKey(column) + " " 
									+ original.getRowKey(row)), columnLabels);
					row2.set(0, 0, originalValue);
					row2.set(0, 1, bootstrapMean.get(row, column));
					row2.set(0, 2, bounds[0]);
					row2.set(0, 3, bounds[1]);
					
					// appendRows returns a matrix that is reassigned here, so the table grows by
					// one row for each valid cell.
					bootstrap = bootstrap.appendRows(row2);
				}
			}
		}
		
		return bootstrap;
	}
	
	private List<String> buildLabels(double alpha, TailType tailType) {
		// A two-tailed test splits alpha between both tails, so alpha 0.05 gives headers for about
		// 2.5 and 97.5 percent, while a one-tailed test gives 5 and 95.
		double alphaT = alpha / (tailType ==  TailType.ONE_TAILED ? 1 : 2);
		List<String> columnLabels = new ArrayList<>();
		columnLabels.add(Translation.BootstrappingAlgorithm_original_sample.translation());
		columnLabels.add(Translation.BootstrappingAlgorithm_sample_mean.translation());
		columnLabels.add((alphaT * 100.0) + "%");
		columnLabels.add(((1 - alphaT) * 100.0) + "%");
		return columnLabels;
	}
	
	
	private <R,C> double[] computeInterval(int row, int column, 
			BootstrapResult<R, C> bootstrapResult,
			Matrix<R, C> bootstrapMean,
			Matrix<R, C> original,			
			ConfidenceIntervalMethod confidenceIntervalMethod, TailType tailType, double alpha)			
	{
		int samples = bootstrapResult.getSamples();
		double[] bounds  = new double[] {0.0, 0.0};
		double upper = 0.0;
		double lower = 0.0;
		
		// Both percentile methods take the same path and read the bounds directly from the sorted
		// sample values.
		if (confidenceIntervalMethod == ConfidenceIntervalMethod.PERCENTILE_BC || 
				confidenceIntervalMethod == ConfidenceIntervalMethod.PERCENTILE_BCA) {			
			// bounds are read from the sorted bootstrap samples at the alpha quantiles
			double[] means = bootstrapResult.getSampleValues(row, column);
			Arrays.parallelSort(means);
			// The quantile positions are 1-based counts turned into array indices and clamped at
			// 0. With 100 samples and a one-tailed alpha of 0.1, upper is means[89] and lower is
			// means[9].
			upper = means[Math.max(0, (int)Math.floor(samples * (1.0 - (alpha / (tailType == TailType.ONE_TAILED ? 1 : 2)))) - 1)];
			lower = means[Math.max(0, (int)Math.ceil(samples * (alpha / (tailType == TailType.ONE_TAILED ? 1 : 2))) - 1)];
			
		} else if (confidenceIntervalMethod == ConfidenceIntervalMethod.STUDENT_T) {

			// standard error of the samples around the bootstrap mean
			double sumOfSquares = 0.0;
			for (int i = 0; i < samples; i++) {
				sumOfSquares = sumOfSquares + Math.pow(
						bootstrapResult.getSampleValue(row, column, i) - bootstrapMean.get(row, column), 2);
			}
			// The spread uses the n − 1 divisor. With a single sample the divisor is zero, so the
			// result is infinite or NaN.
			double standardError = Math.sqrt(sumOfSquares / (double) (samples - 1));
			// The interval is centred on the original value, not on the bootstrap mean. A
			// two-tailed test passes alpha to criticalValue and a one-tailed test passes twice
			// alpha, with the sample count as the second argument.
			upper = original.get(row, column) + (
							ScaleStatistics.criticalValue( 
									alpha * (tailType == TailType.TWO_TAILED ? 1 : 2), samples) * standardError);
			lower = original.get(row, column) - (
						ScaleStatistics.criticalValue( 
								alpha * (tailType == TailType.TWO_TAILED ? 1 : 2), samples) * standardError);						
		}
		// Any other interval method skips both branches and returns bounds of 0.0 and 0.0.
		bounds[0] = lower;
		bounds[1] = upper;
		
		return bounds;
	}
	


}
