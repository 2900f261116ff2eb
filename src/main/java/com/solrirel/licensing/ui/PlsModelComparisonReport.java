/*
 * Assembles a report comparing two PLS models. fillOutput attaches the compared project document,
 * labels the two result columns, then adds sections in this order: model, comparison, then the
 * per-model result charts for index 0 and index 1. The inner-model and outer-model tables come
 * from the two WeightingModelReport fields, the indicator data from the base class's data, and the
 * comparison tables and per-model PLS results from the parameters object. For each model the PLS
 * charts cover weights and loadings, effect and correlation matrices, and reliability tables
 * trimmed of constructs that have no indicators.
 */
package com.solrirel.licensing.ui;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.core.data.matrix.format.Evaluator;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.LicenseServerSettings;

import java.util.List;

/**
 * Report of type MODELCOMPARISON; the base class supplies context, data, parameters and settings,
 * which the methods below read directly.
 */
final class PlsModelComparisonReport extends AbstractReport<WeightingModelReport, LicenseSettings> {
 /**
  * Project document of the second model; its name fills the second column label and it is attached
  * as a sub-report.
  */
 private ProjectDocument comparedModel;
 /**
  * Supplies the first model's inner-model and outer-model tables, shown beside the second model's
  * in the model sections.
  */
 private WeightingModelReport model1Results;
 private WeightingModelReport model2Results;

 public PlsModelComparisonReport(Weighting context, WeightingModelReport data, LicenseSettings parameters,
  ModelFileSettings settings, ProjectDocument comparedModel, WeightingModelReport model1Results,
  WeightingModelReport model2Results) {
  super(AlgorithmType.MODELCOMPARISON, context, data, parameters, settings);
  this.comparedModel = comparedModel;
  this.model1Results = model1Results;
  this.model2Results = model2Results;
 }

 @Override
 protected void fillOutput(ReportModel document) {
  document.addSubReport(this.comparedModel);
  // One label per result index; %s is replaced by the compared model's name.
  document.setLabels(
   List.of("Model 1", String.format("Model 2 (from %s)",
    this.comparedModel.getName())));
  // The call order here is the order in which the sections are added to the document.
  addModelSections(document);
  addComparisonSections(document);
  // Index 0 takes the first model's results, index 1 the second's; both use the one standardization
  // option from the settings.
  addPlsResults(document, 0, parameters.getFirstModelResults(), settings.getPlsAlgorithmSettings()
   .getStandardizationOption());
  addPlsResults(document, 1, parameters.getSecondModelResults(), settings.getPlsAlgorithmSettings()
   .getStandardizationOption());
 }

 private void addComparisonSections(ReportModel document) {
  ReportSection.section(document, ReportType.FINAL, Translation.Predict_CVPAT)
   .addItem(parameters.getPredictionTable().withStyle(new PValueComparator()));
  ReportSection.section(document, ReportType.FINAL, Translation.Predict_mv_prediction_summary)
   .addItem(parameters.getRmseTable().withStyle(new ThresholdComparator()));
  ReportSection.section(document, ReportType.FINAL, Translation.ModelComparison_BIC_Comparison)
   .addItem(parameters.getInformationCriteriaTable().withStyle(new DoubleRangeCheck()));
 }

 /**
  * Builds three MODEL_AND_DATA sections: both inner-model tables, then both outer-model loading
  * matrices, each titled Model 1 or Model 2, then the original indicator data with its column
  * descriptives.
  */
 private void addModelSections(ReportModel document) {
  AdjacencyMatrix adjacency1 = model1Results.getConstructTable();
  adjacency1.setTitle(Translation.ModelComparison_Model1);
  AdjacencyMatrix adjacency2 = model2Results.getConstructTable();
  adjacency2.setTitle(Translation.ModelComparison_Model2);
  ReportSection.section(document, ReportType.MODEL_AND_DATA, Translation.Report_inner_model)
   .addItem(adjacency1.withStyle(new Evaluator()))
   .addItem(adjacency2.withStyle(new Evaluator()));
  LoadingMatrix loadings1 = model1Results.getConstructIndicatorMap();
  loadings1.setTitle(Translation.ModelComparison_Model1);
  LoadingMatrix loadings2 = model2Results.getConstructIndicatorMap();
  loadings2.setTitle(Translation.ModelComparison_Model2);
  ReportSection.section(document, ReportType.MODEL_AND_DATA, Translation.Report_outer_model)
   .addItem(loadings1.withStyle(new Evaluator()))
   .addItem(loadings2.withStyle(new Evaluator()));
  // Descriptives come from the base data's primary table rather than from either model's results,
  // so both models share one data section.
  Matrix descriptives = ReportHelper.describeColumns(data.getPrimaryTable(), context);
  descriptives.setTitle(Translation.PlsAlgorithm_mv_descriptives);
  ReportSection.section(document, ReportType.MODEL_AND_DATA, Translation.Report_indicator_data_original)
   .addItem(data.getPrimaryTable())
   .addItem(descriptives);
 }

 /**
  * Index selects the model column that receives the charts: 0 for the first model, 1 for the
  * second.
  */
 private void addPlsResults(ReportModel document, int index, LicenseServerSettings results,
  StandardizationMode type) {
  addPlsWeightsAndLoadings(document, index, results, type);
  addPlsMatrices(document, index, results);
  addPlsReliability(document, index, results);
 }

 private void addPlsWeightsAndLoadings(ReportModel document, int index, LicenseServerSettings results,
  StandardizationMode type) {
  // Any mode other than STANDARDIZED selects the unstandardized loadings; the chosen matrix feeds
  // both the merged chart and the loadings chart.
  Matrix matrix = type == StandardizationMode.STANDARDIZED ? results.getStandardizedOuterLoadings()
   : results.getUnstandardizedOuterLoadings();
  // The construct-indicator map serves as the mask that combines the outer weights and the
  // selected loadings into one chart.
  document.addResultChart(index, ReportOutput.PLS_WEIGHTS_AND_LOADINGS, ReportHelper.mergeByMask(results.getConstructIndicatorMap(),
   results.getOuterWeights(), matrix));
  document.addResultChart(index, ReportOutput.PLS_WEIGHTS, results.getOuterWeights());
  document.addResultChart(index, ReportOutput.PLS_LOADINGS, matrix);
 }

 /**
  * Adds six inner-model charts for this index, each taken unchanged from the results.
  */
 private void addPlsMatrices(ReportModel document, int index, LicenseServerSettings results) {
  document.addResultChart(index, ReportOutput.PLS_PATH_COEFFICIENTS, results.getPathCoefficients());
  document.addResultChart(index, ReportOutput.PLS_TOTAL_EFFECTS, results.getTotalEffects());
  document.addResultChart(index, ReportOutput.PLS_INDIRECT_EFFECTS, results.getIndirectEffects());
  document.addResultChart(index, ReportOutput.PLS_F_SQUARE_EFFECTS, results.getFSquare());
  document.addResultChart(index, ReportOutput.PLS_INNER_MODEL_CORRELATIONS,
   results.getConstructCorrelations());
  document.addResultChart(index, ReportOutput.PLS_INNER_MODEL_COVARIANCES,
   results.getConstructCovariances());
 }

 private void addPlsReliability(ReportModel document, int index, LicenseServerSettings results) {
  // The R-square tables and the reliability tables below go through addResultCharts, whereas the
  // other results use addResultChart.
  document.addResultCharts(index, ReportOutput.PLS_R_SQUARE, results.getRSquare());
  document.addResultCharts(index, ReportOutput.PLS_R_SQUARE_ADJUSTED, results.getRSquareAdjusted());
  // All four builders take row numbers from the rho A table, so the four tables must share its row
  // order.
  MatrixBuilder rhoA = MatrixBuilder.of(results.getCompositeReliabilityRhoA());
  MatrixBuilder ave = MatrixBuilder.of(results.getAverageVariance());
  MatrixBuilder alpha = MatrixBuilder.of(results.getCronbachsAlpha());
  MatrixBuilder compositeReliability = MatrixBuilder.of(results.getCompositeReliabilityRhoC());
  // drop the rows of constructs that have no indicators in the loading matrix
  for (int row = 0; row < results.getCompositeReliabilityRhoA()
   .rows(); row++) {
   Construct3 construct = results.getCompositeReliabilityRhoA()
    .getRowKey(row);
   if (results.getConstructIndicatorMap()
    .indicatorsOf(construct).isEmpty()) {
    rhoA.removeRow(row);
    ave.removeRow(row);
    alpha.removeRow(row);
    compositeReliability.removeRow(row);
   }
  }
  // Tables are built only after the loop, so every removal is applied before they reach the
  // document.
  document.addResultCharts(index, ReportOutput.PLS_R_RHO_A, rhoA.build());
  document.addResultCharts(index, ReportOutput.PLS_R_AVE, ave.build());
  document.addResultCharts(index, ReportOutput.PLS_R_CRONBACHS_ALPHA, alpha.build());
  document.addResultCharts(index, ReportOutput.PLS_R_COMPOSITE_RELIABILITY, compositeReliability.build());
 }

}
