/*
 * Builds the multiple-regression report by placing tables and charts into sections of a
 * ReportModel. The tables come from the precomputed results in `parameters` and the data table in
 * `data`. fillOutput runs four writers in a fixed order: data and correlations, summary tables,
 * diagnostics, then result charts. Several writers set titles or styles directly on result tables
 * owned by `parameters` before adding them. The coefficient, ANOVA and quality tables are built as
 * new Matrix objects with translated row and column labels, and cells are filled by position.
 */
package com.solrirel.integrity8;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.NumberChecks;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.matrix.table.style.TableStyles;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.diagnostics.Dataset;

import java.util.List;

import static com.solrirel.license.core.ReportOutput.*;
import static com.solrirel.licensing9.Translation.*;

/**
 * The fields `parameters`, `data`, `settings` and `context` used below are not declared here, so
 * they come from AbstractReport.
 */
final class MultipleRegressionOutput extends AbstractReport<Dataset, AppEntry> {

	public MultipleRegressionOutput(Weighting weighting, Dataset data, AppEntry parameters, ModelFileSettings settings) {
		super(AlgorithmType.MULTIPLE_REGRESSION, weighting, data, parameters, settings);
	}

	@Override
	protected void fillOutput(ReportModel result) {
		// The section-creating calls below run in this order, one writer after another, so
		// reordering these lines changes the order in which sections are requested.
		writeDataAndCorrelations(result);
		writeSummaryTables(result);
		writeDiagnostics(result);
		writeModelStatistics(result);
	}

	private void writeDiagnostics(ReportModel result) {
		// Quality Criteria
		var criteria = new Matrix<>(List.of(
			ReportCommons_r_square.translation(),
			PlsAlgorithm_r_square_adjusted.translation(),
			MultipleRegressionAlgorithm_durbin_watson_test.translation()
		), parameters.standardizedCoefficients().getColumnKeys());
		// Only column 0 is filled, one value per row, even though the columns take the
		// standardized coefficients' column keys.
		criteria.set(0, 0, parameters.getRSquare());
		criteria.set(1, 0, parameters.getAdjustedRSquare());
		criteria.set(2, 0, parameters.getDurbinWatson());
		ReportSection.section(result, ReportType.QUALITY, ReportCommons_r_square).addItem(criteria);

		// Multicollinearity
		parameters.collinearityStatistics().withStyle(TableStyles.defaultStyle());
		// Setting a style here changes the shared tables in `parameters` before they are added
		// below.
		parameters.collinearityDiagnostics().withStyle(new Canvas());
		ReportSection.section(result, ReportType.QUALITY, MultipleRegressionAlgorithm_collinearity_statistics)
			.addItem(parameters.collinearityStatistics()).addItem(parameters.collinearityDiagnostics());

		// Residuals
		parameters.residuals().setTitle(MultipleRegressionAlgorithm_residual_values);
		parameters.residualDescriptives().setTitle(MultipleRegressionAlgorithm_Descriptives);
		// If the residual standard deviation is not a valid number, the histogram and Q-Q plot are
		// left out. Both branches still add the residual tables and the autocorrelation chart.
		if(NumberChecks.isValid(ScaleStatistics.standardDeviation(parameters.residuals().getColumn(0), context)))
			ReportSection.section(result, ReportType.QUALITY, MultipleRegressionAlgorithm_residuals)
				.addItem(parameters.residuals())
				.addItem(parameters.residualDescriptives())
				.addChart(RegressionPlots.residualHistogram(parameters.residuals()))
				.addChart(RegressionPlots.qqPlot(parameters.residuals()))
				.addChart(RegressionPlots.residualAutocorrelation(parameters.residuals()));
		else
			ReportSection.section(result, ReportType.QUALITY, MultipleRegressionAlgorithm_residuals)
				.addItem(parameters.residuals()).addItem(parameters.residualDescriptives())
				.addChart(RegressionPlots.residualAutocorrelation(parameters.residuals()));

		// Predicted Values
		parameters.predictedValues().setTitle(MultipleRegressionAlgorithm_predicted_values);
		parameters.predictedDescriptives().setTitle(MultipleRegressionAlgorithm_Descriptives);
		// The residuals-versus-predicted chart gets a standardized copy of the residuals, computed
		// with the shared `context`.
		ReportSection.section(result, ReportType.QUALITY, MultipleRegressionAlgorithm_predicted_values)
			.addItem(parameters.predictedValues())
			.addItem(parameters.predictedDescriptives())
			.addChart(RegressionPlots.predictedVsActual(parameters.predictedValues(), parameters.dependentValues()))
			.addChart(RegressionPlots.predictedVsResiduals(parameters.predictedValues(), parameters.residuals().standardized(true, true, true, context)));

		// Heteroscedasticity Test
		ReportSection.section(result, ReportType.QUALITY, MultipleRegressionAlgorithm_breusch_pagan_test)
			.addItem(parameters.breuschPaganTest());
	}

	private void writeDataAndCorrelations(ReportModel result) {
		ReportSection.section(result, ReportType.MODEL_AND_DATA, MultipleRegressionAlgorithm_data).addItem(data.getDataTable());
		// Descriptives are computed from the same data table that the previous section adds.
		ReportSection.section(result, ReportType.MODEL_AND_DATA, MultipleRegressionAlgorithm_Descriptives).addItem(ReportHelper.describeColumns(data.getDataTable(), context));

		parameters.covariances().setTitle(ReportCommons_covariances);
		parameters.correlations().setTitle(ReportCommons_correlations);
		ReportSection.section(result, ReportType.MODEL_AND_DATA, ReportCommons_covariancances_correlations)
			.addItem(parameters.covariances())
			.addItem(parameters.correlations());
	}

	private void writeSummaryTables(ReportModel result) {
		// Coefficients
		var coefficients = new Matrix<>(parameters.unstandardizedCoefficients().getRowKeys(), List.of(
			MultipleRegressionAlgorithm_unstandardized_coefficients.translation(),
			MultipleRegressionAlgorithm_standardized_coefficients.translation(),
			MultipleRegressionAlgorithm_SE.translation(),
			MultipleRegressionAlgorithm_t_value.translation(),
			MultipleRegressionAlgorithm_p_value.translation(),
			parameters.confidenceIntervals().getColumnKeys().get(0),
			parameters.confidenceIntervals().getColumnKeys().get(1)
		));
		// Columns are filled by position, and rows are labelled by the unstandardized
		// coefficients' row keys. Every source must therefore list its rows in that same order and
		// count. For example, an intercept and two predictors give a 3 by 7 table.
		coefficients.setColumn(0, parameters.unstandardizedCoefficients().values());
		coefficients.setColumn(1, parameters.standardizedCoefficients().values());
		coefficients.setColumn(2, parameters.standardErrors().values());
		coefficients.setColumn(3, parameters.tValues().values());
		coefficients.setColumn(4, parameters.pValues().values());
		coefficients.setColumn(5, parameters.confidenceIntervals().getColumn(0));
		coefficients.setColumn(6, parameters.confidenceIntervals().getColumn(1));
		// The significance level read from the settings is the threshold that the filter applies
		// to the p-value column.
		double alpha = settings.getMultipleRegressionAlgorithmSettings().getSignificanceLevel();

		// only the p value column is highlighted
		coefficients.withStyle(new SignificanceFilter(alpha, index -> index == 4));
		ReportSection.section(result, ReportType.FINAL, MultipleRegressionAlgorithm_summary_coefficients).addItem(coefficients).expand();

		// ANOVA
		var anova = new Matrix<>(List.of(MultipleRegressionAlgorithm_total.translation(), MultipleRegressionAlgorithm_error.translation(), MultipleRegressionAlgorithm_regression.translation()), List.of(
			MultipleRegressionAlgorithm_sum_square.translation(), MultipleRegressionAlgorithm_df.translation(),
			MultipleRegressionAlgorithm_mean_square.translation(), MultipleRegressionAlgorithm_F.translation(),
			MultipleRegressionAlgorithm_p_value.translation()
		));
		// Rows are total, error and regression in that order. Only the regression row gets F and
		// p, so the other cells in those columns are left unset.
		anova.set(0, 0, parameters.totalSumOfSquares());
		// Total degrees of freedom are the observation count minus one, for example 50
		// observations give 49. The RangeContext on the next line carries the same number as text.
		anova.set(0, 1, parameters.getObservationCount() - 1);
		anova.setRange(0, 1, new RangeContext(String.valueOf(parameters.getObservationCount() - 1)));
		anova.set(1, 0, parameters.errorSumOfSquares());
		// The error row shows getResidualDegrees() minus one, so a value of 47 is shown as 46,
		// with its text range kept in step.
		anova.set(1, 1, parameters.getResidualDegrees() - 1);
		anova.setRange(1, 1, new RangeContext(String.valueOf(parameters.getResidualDegrees() - 1)));
		anova.set(1, 2, parameters.errorMeanSquare());
		anova.set(2, 0, parameters.regressionSumOfSquares());
		// The regression degrees of freedom are shown exactly as `parameters` supplies them, with
		// no offset.
		anova.set(2, 1, parameters.regressionDegreesOfFreedom());
		anova.setRange(2, 1, new RangeContext(String.valueOf(parameters.regressionDegreesOfFreedom())));
		anova.set(2, 2, parameters.regressionMeanSquare());
		anova.set(2, 3, parameters.getFValue());
		anova.set(2, 4, parameters.getFPValue());
		ReportSection.section(result, ReportType.FINAL, MultipleRegressionAlgorithm_summary_anova).addItem(anova);

		ReportSection.section(result, ReportType.FINAL, MultipleRegressionAlgorithm_unstandardized_coefficients).addItem(parameters.unstandardizedCoefficients());
		ReportSection.section(result, ReportType.FINAL, MultipleRegressionAlgorithm_standardized_coefficients).addItem(parameters.standardizedCoefficients());
	}

	private void writeModelStatistics(ReportModel context) {
		// Each chart source is taken through copy(), and each copy is reused across three charts.
		// The coefficient matrix is charted alone, then paired with p-values, then with t-values.
		Matrix std = parameters.getTotalEffects().copy();
		Matrix usd = parameters.getPathCoefficients().copy();
		Matrix pvals = parameters.getPathPValues().copy();
		Matrix tvals = parameters.getPathTValues().copy();
		// The standardized-coefficient charts are built from the total-effects matrix, while the
		// unstandardized ones use the path coefficients.
		context.addResultChart(ReportOutput.REGRESSION_STANDARDIZED_COEFFICIENTS, std);
		context.addResultChart(REGRESSION_STANDARDIZED_COEFFICIENTS_P_VALUES, std, pvals);
		context.addResultChart(REGRESSION_STANDARDIZED_COEFFICIENTS_T_VALUES, std, tvals);
		context.addResultChart(REGRESSION_UNSTANDARDIZED_COEFFICIENTS, usd);
		context.addResultChart(REGRESSION_UNSTANDARDIZED_COEFFICIENTS_P_VALUES, usd, pvals);
		context.addResultChart(REGRESSION_UNSTANDARDIZED_COEFFICIENTS_T_VALUES, usd, tvals);

		// The row is the dependent variable, and the table holds one value. With a single column,
		// that gives one cell holding R².
		Matrix r2 = new Matrix<>(parameters.getTotalEffects().getColumnKeys(), List.of(ReportCommons_r_square.translation()), new double[]{
			parameters.getRSquare()
		});
		context.addResultCharts(REGRESSION_R_SQUARE, r2);
		// Adjusted R² and Durbin-Watson follow the same one-cell pattern as R², keyed by the
		// total-effects column keys.
		Matrix r2adj = new Matrix<>(parameters.getTotalEffects().getColumnKeys(), List.of(PlsAlgorithm_r_square_adjusted.translation()), new double[]{
			parameters.getAdjustedRSquare()
		});
		context.addResultCharts(REGRESSION_R_SQUARE_ADJUSTED, r2adj);
		Matrix durbinWatson = new Matrix<>(parameters.getTotalEffects().getColumnKeys(), List.of(MultipleRegressionAlgorithm_durbin_watson_test.translation()), new double[]{
			parameters.getDurbinWatson()
		});
		context.addResultCharts(REGRESSION_DURBIN_WATSON, durbinWatson);

	}
}
