/*
 * Turns a LogisticRegressionResult and its input Dataset into a report. fillOutput puts each
 * result table into a section keyed by ReportType: final coefficients, quality tables, the
 * algorithm's iterations, and the model data. It also registers two result charts. The result is
 * read through the inherited parameters field, the input through data, and the column descriptives
 * also use the inherited context.
 */
package com.solrirel.license.floating4;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.licensing9.Translation;

/**
 * The report of a logistic regression: coefficients, model fit and pseudo R², the classification
 * of the cases, the predicted probabilities, the iterations and the data; the coefficients with
 * their p values also go to the model view.
 */
final class LogisticRegressionSolver extends AbstractReport<Dataset, LogisticRegressionResult> {

	LogisticRegressionSolver(Weighting weighting, Dataset data, LogisticRegressionResult result,
			ModelFileSettings settings) {
		// Tags the report as a logistic regression; the other arguments go to AbstractReport
		// unchanged.
		super(AlgorithmType.LOGISTIC_REGRESSION, weighting, data, result, settings);
	}

	@Override
	protected void fillOutput(ReportModel report) {
		// Each addItem call adds one table. The quality tables are split over three sections:
		// estimation summary, confusion matrix, and predictions with their probabilities and
		// classes.
		ReportSection.section(report, ReportType.FINAL, Translation.LogisticRegressionAlgorithm_coefficients)
				.addItem(parameters.getCoefficients()).expand();
		ReportSection.section(report, ReportType.QUALITY, Translation.LogisticRegressionAlgorithm_estimation_summary)
				.addItem(parameters.getModelFit())
				.addItem(parameters.getPseudoRSquare());
		ReportSection.section(report, ReportType.QUALITY, Translation.LogisticRegressionAlgorithm_confusion_matrix)
				.addItem(parameters.getSummary());
		ReportSection.section(report, ReportType.QUALITY, Translation.LogisticRegressionAlgorithm_predictions_and_probabilities)
				.addItem(parameters.getPredictions())
				.addItem(parameters.getPredictionDescriptives())
				.addItem(parameters.getClassification());
		ReportSection.section(report, ReportType.ALGORITHM, Translation.FimixAlgorithm_iterations_used)
				.addItem(parameters.getIterationInfo());

		// The dataset's table appears twice: once as it is and once summarised column by column by
		// ReportHelper.describeColumns.
		ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_data)
				.addItem(data.getDataTable());
		ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_Descriptives)
				.addItem(ReportHelper.describeColumns(data.getDataTable(), context));

		// Both charts use the one-column coefficient table. The second chart also passes the p
		// values next to it, so both tables describe the same predictors.
		report.addResultChart(ReportOutput.LOGISTIC_COEFFICIENTS, parameters.getCoefficientColumn());
		report.addResultChart(ReportOutput.LOGISTIC_COEFFICIENTS_P_VALUES, parameters.getCoefficientColumn(),
				parameters.getPValues());
	}
}
