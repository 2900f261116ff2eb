/*
 * Builds the report for the prediction algorithm. The shared builder first writes the base model
 * report from the weighting model data and context. This class then adds a standardized indicator
 * table, groups the prediction metrics, descriptives, loss comparisons, predictions and residuals
 * from the inherited result parameters into final sections, and ends with residual histograms. All
 * three steps write into the same report model, in the order fillOutput calls them.
 */
package com.solrirel.report.pls.algorithms.predict;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.floatinglicense3.ComparisonResult;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;

public final class PredictReport extends
		AbstractReport<WeightingModelReport, ComparisonResult> {

	/**
	 * Passes its arguments to the base class with AlgorithmType.PREDICT; the data, context and
	 * parameters fields read below come from AbstractReport.
	 */
	public PredictReport(Weighting context, WeightingModelReport data, ComparisonResult result, ModelFileSettings settings) {
		super(AlgorithmType.PREDICT, context, data, result, settings);
	}

	@Override
	protected void fillOutput(ReportModel solriRelReport) {
		ReportBuilder.buildReport(solriRelReport, data, context);
		addIndicatorData(solriRelReport);
		addPredictionSheets(solriRelReport);
		addResidualHistograms(solriRelReport);
	}

	/**
	 * The three boolean flags go to standardized unchanged, and the weighting context is passed
	 * along with them.
	 */
	private void addIndicatorData(ReportModel solriRelReport) {
		ReportSection
				.section(solriRelReport, ReportType.MODEL_AND_DATA,
						Translation.ReportCommons_indicator_data_standardized)
				.addItem(data.getPrimaryTable().standardized(true, true, false, context));
	}

	private void addPredictionSheets(ReportModel solriRelReport) {

		// Titles are set on the result matrices before they are added to sections; the
		// indicator-level and construct-level descriptives reuse the same two title keys.
		parameters.getPlsErrorDescriptives().setTitle(
				Translation.Predict_PLS_residual_descriptives);
		parameters.getPlsPredictionDescriptives().setTitle(
				Translation.Predict_PLS_prediction_descriptives);

		// Only the indicator metrics get the PredictRowConfig style, and only this first section
		// is expanded.
		parameters.getIndicatorMetrics().withStyle(new PredictRowConfig());
		ReportSection
				.section(solriRelReport, ReportType.FINAL,
						Translation.Predict_mv_prediction_summary)
				.expand()
				.addItem(parameters.getIndicatorMetrics())
				.addItem(parameters.getPlsErrorDescriptives())
				.addItem(parameters.getPlsPredictionDescriptives());

		parameters.getPlsConstructErrorDescriptives().setTitle(
				Translation.Predict_PLS_residual_descriptives);
		parameters.getPlsConstructPredictionDescriptives().setTitle(
				Translation.Predict_PLS_prediction_descriptives);
		ReportSection
				.section(solriRelReport, ReportType.FINAL,
						Translation.Predict_lv_prediction_summary)
				.addItem(parameters.getConstructMetrics())
				.addItem(parameters.getPlsConstructErrorDescriptives())
				.addItem(parameters.getPlsConstructPredictionDescriptives());

		parameters.getPlsErrors().setTitle(
				Translation.Predict_PLS_MV_prediction_residuals);
		parameters.getPlsPredictions().setTitle(
				Translation.Predict_PLS_MV_predictions);
		parameters.getLmErrors().setTitle(
				Translation.Predict_LM_MV_prediction_residuals);
		parameters.getLmPredictions().setTitle(
				Translation.Predict_LM_MV_predictions);

		// Both loss comparisons, PLS against IA and PLS against LM, use the CVPAT row style.
		ReportSection.section(solriRelReport, ReportType.FINAL,
				Translation.Predict_CVPAT)
				.addItem(parameters.getPlsVsIaLoss()
						.withStyle(new CvpatRowConfig()))
				.addItem(parameters.getPlsVsLmLoss()
						.withStyle(new CvpatRowConfig()));

		// Indicator-level residuals and predictions are listed for both PLS and LM, while the
		// construct-level section below lists PLS only.
		ReportSection.section(solriRelReport, ReportType.FINAL,
				Translation.Predict_mv_predictions_and_residuals)
				.addItem(parameters.getPlsErrors())
				.addItem(parameters.getPlsPredictions())
				.addItem(parameters.getLmErrors())
				.addItem(parameters.getLmPredictions());

		parameters.getPlsConstructErrors().setTitle(
				Translation.Predict_PLS_LV_prediction_residuals);
		parameters.getPlsConstructPredictions().setTitle(
				Translation.Predict_PLS_LV_predictions);
		ReportSection.section(solriRelReport, ReportType.FINAL,
				Translation.Predict_lv_predictions_and_residuals)
				.addItem(parameters.getPlsConstructErrors())
				.addItem(parameters.getPlsConstructPredictions());
	}

	/**
	 * Reuses the three error matrices that addPredictionSheets titled and listed; missing entries
	 * are replaced with -999.0 before each matrix goes to the histogram helper.
	 */
	private void addResidualHistograms(ReportModel solriRelReport) {
		// Histograms
		ReportHelper.addHistograms(solriRelReport,
				Translation.Predict_PLS_MV_residual_histogram,
				MatrixOps.replaceMissing(parameters.getPlsErrors(), -999.0));

		ReportHelper.addHistograms(solriRelReport,
				Translation.Predict_LM_MV_prediction_residuals,
				MatrixOps.replaceMissing(parameters.getLmErrors(), -999.0));

		ReportHelper.addHistograms(solriRelReport,
				Translation.Predict_PLS_LV_residual_histogram,
				MatrixOps.replaceMissing(parameters.getPlsConstructErrors(), -999.0));
	}
}
