package com.solrirel.report.pls.algorithms.predict;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.AbstractReport;
import com.solrirel.report.MagicIndicator;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;

/**
 * Report for MagicIndicator.PREDICT: the base weighting report, then standardized indicator data,
 * the prediction summary sheets and residual histograms.
 */
final class PredictReport extends
		AbstractReport<WeightingModelReport, ComparisonResult> {

	public PredictReport(Weighting c, WeightingModelReport data2, ComparisonResult data1, ModelFileSettings m) {
		super(MagicIndicator.PREDICT, c, data2, data1, m);
	}

	@Override
	protected void fillOutput(ReportModel solriRelReport) {
		// Keep addPredictionSheets before addResidualHistograms, since it sets titles on the same
		// residual tables that the histogram step reads afterwards.
		ReportBuilder.buildReport(solriRelReport, data, context);
		addIndicatorData(solriRelReport);
		addPredictionSheets(solriRelReport);
		addResidualHistograms(solriRelReport);
	}

	private void addIndicatorData(ReportModel solriRelReport) {
		ReportSection
				.section(solriRelReport, ReportType.MODEL_AND_DATA,
						Translation.ReportCommons_indicator_data_standardized)
				.addItem(data.getPrimaryTable().build(true, true, false, context));
	}

	private void addPredictionSheets(ReportModel solriRelReport) {

		parameters.plsResidualTable().setTitle(
				Translation.Predict_PLS_residual_descriptives);
		parameters.plsPredictionTable().setTitle(
				Translation.Predict_PLS_prediction_descriptives);

		// This adds to the shared chart set, so every call of fillOutput appends another
		// PredictRowConfig.
		parameters.plsChartSet().add(new PredictRowConfig());
		ReportSection
				.section(solriRelReport, ReportType.FINAL,
						Translation.Predict_mv_prediction_summary)
				.expand()
				.addItem(parameters.plsChartSet())
				.addItem(parameters.plsResidualTable())
				.addItem(parameters.plsPredictionTable());

		parameters.lvResidualTable().setTitle(
				Translation.Predict_PLS_residual_descriptives);
		parameters.lvPredictionTable().setTitle(
				Translation.Predict_PLS_prediction_descriptives);
		ReportSection
				.section(solriRelReport, ReportType.FINAL,
						Translation.Predict_lv_prediction_summary)
				.addItem(parameters.lvSummaryTable())
				.addItem(parameters.lvResidualTable())
				.addItem(parameters.lvPredictionTable());

		// These titles are set once here, on the tables that both the section below and
		// addResidualHistograms use.
		parameters.mvResidualTable().setTitle(
				Translation.Predict_PLS_MV_prediction_residuals);
		parameters.mvPredictionTable().setTitle(
				Translation.Predict_PLS_MV_predictions);
		parameters.lmMvResidualTable().setTitle(
				Translation.Predict_LM_MV_prediction_residuals);
		parameters.lmMvPredictionTable().setTitle(
				Translation.Predict_LM_MV_predictions);

		// Each row conversion gets its own CvpatRowConfig instance.
		ReportSection.section(solriRelReport, ReportType.FINAL,
				Translation.Predict_CVPAT)
				.addItem(parameters.cvpatResiduals()
						.toRows(new CvpatRowConfig()))
				.addItem(parameters.cvpatPredictions()
						.toRows(new CvpatRowConfig()));

		ReportSection.section(solriRelReport, ReportType.FINAL,
				Translation.Predict_mv_predictions_and_residuals)
				.addItem(parameters.mvResidualTable())
				.addItem(parameters.mvPredictionTable())
				.addItem(parameters.lmMvResidualTable())
				.addItem(parameters.lmMvPredictionTable());

		parameters.plsLvResidualTable().setTitle(
				Translation.Predict_PLS_LV_prediction_residuals);
		parameters.plsLvPredictionTable().setTitle(
				Translation.Predict_PLS_LV_predictions);
		ReportSection.section(solriRelReport, ReportType.FINAL,
				Translation.Predict_lv_predictions_and_residuals)
				.addItem(parameters.plsLvResidualTable())
				.addItem(parameters.plsLvPredictionTable());
	}

	/**
	 * Missing residuals become -999.0 before being handed on, so a residual that really equals
	 * -999.0 cannot be told apart from a missing one.
	 */
	private void addResidualHistograms(ReportModel solriRelReport) {
		// Histograms
		ReportHelper.addHistograms(solriRelReport,
				Translation.Predict_PLS_MV_residual_histogram,
				MatrixOps.replaceMissing(parameters.mvResidualTable(), -999.0));

		ReportHelper.addHistograms(solriRelReport,
				Translation.Predict_LM_MV_prediction_residuals,
				MatrixOps.replaceMissing(parameters.lmMvResidualTable(), -999.0));

		ReportHelper.addHistograms(solriRelReport,
				Translation.Predict_PLS_LV_residual_histogram,
				MatrixOps.replaceMissing(parameters.plsLvResidualTable(), -999.0));
	}
}
