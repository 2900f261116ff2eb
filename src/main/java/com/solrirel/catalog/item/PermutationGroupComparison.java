/*
 * Builds the report for a permutation comparison between two case groups. The constructor picks
 * the algorithm type from the plsc flag and creates one significance filter from the configured
 * significance level. The write helpers attach that filter as a style to most parameter tables
 * before adding each table to a report section. fillOutput runs a fixed sequence: the shared
 * report header, then model effects, quality criteria, sample data and histograms, then the two
 * group names as warnings, then per-group charts read from groupResults. MICOM tables, samples and
 * histograms are written only when plsc is false.
 */
package com.solrirel.catalog.item;

import com.solrirel.api.settings.CaseGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PermutationGroupComparison
    extends com.solrirel.license6.AbstractReport<com.solrirel.integrity6.WeightingModelReport, Canvas> {

  /**
   * Per-group results that every chart helper reads. Both firstGroup and secondGroup must be keys
   * here: for an absent key, Map.get returns null in standard maps, and the chained getter calls
   * in the chart helpers would then throw NullPointerException.
   */
  private Map<CaseGroup, com.solrirel.integrity6.ConstructResult> groupResults;
  private CaseGroup firstGroup;
  private CaseGroup secondGroup;
  /**
   * Selects PERMUTATIONC over PERMUTATION in the constructor and suppresses every MICOM section,
   * field and histogram.
   */
  private boolean plsc;
  /**
   * A single instance shared by every table styled in writeModelEffects and writeQualityCriteria,
   * so all of them use the same significance level.
   */
  private com.solrirel.certcheck.SignificanceFilter permutationTester;

  public PermutationGroupComparison(
      com.solrirel.core.Weighting weighting,
      com.solrirel.integrity6.WeightingModelReport data,
      Canvas parameters,
      com.solrirel.api.settings.ModelFileSettings settings,
      Map<CaseGroup, com.solrirel.integrity6.ConstructResult> groupResults,
      CaseGroup firstGroup,
      CaseGroup secondGroup,
      boolean plsc) {
    // The ternary has to sit inside the super call, because that call must be the constructor's
    // first statement. With plsc true the base report gets PERMUTATIONC, otherwise PERMUTATION.
    super(plsc ? com.solrirel.license6.AlgorithmType.PERMUTATIONC : com.solrirel.license6.AlgorithmType.PERMUTATION, weighting, data, parameters, settings);
    this.groupResults = groupResults;
    this.firstGroup = firstGroup;
    this.secondGroup = secondGroup;
    this.plsc = plsc;
    // The significance level is read once, here. A later change to the settings does not affect
    // this filter.
    var significanceLevel = settings.getPermutationAlgorithmSettings().getSignificanceLevel();
    // The second argument is the predicate integer -> integer == 6, passed as it stands.
    this.permutationTester = new com.solrirel.certcheck.SignificanceFilter(significanceLevel, integer -> integer == 6);
  }

  @Override
  protected void fillOutput(com.solrirel.license.core.ReportModel output) {
    // The shared report content is built from data and the inherited context before any
    // permutation-specific section is added.
    com.solrirel.integrity6.ReportBuilder.buildReport(output, data, context);
    writeModelEffects(output);
    writeQualityCriteria(output);
    writeSampleData(output);
    writeHistograms(output);
    // The group names are added as warnings after the histograms and before the weights, loadings
    // and effect charts.
    output.addWarning(firstGroup.getName());
    output.addWarning(secondGroup.getName());
    writeWeightsAndLoadings(output);
    writeEffectSummaries(output);
    writeRSquares(output);
  }

  private void writeModelEffects(com.solrirel.license.core.ReportModel output) {
    // The style is set on the table before addItem, so the item already carries the filter when it
    // enters the section.
    parameters.pathCoefficients().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.FINAL, com.solrirel.licensing9.Translation.ReportCommons_path_coefficients)
        .addItem(parameters.pathCoefficients());
    // The indirect-effect sections are written only when specificIndirectEffects has at least one
    // row. With zero rows, an informational note replaces both tables.
    if (parameters.specificIndirectEffects().rows() > 0) {
      parameters.totalIndirectEffects().withStyle(permutationTester);
      com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.FINAL, com.solrirel.licensing9.Translation.ReportCommons_total_indirect_effects)
          .addItem(parameters.totalIndirectEffects());
      parameters.specificIndirectEffects().withStyle(permutationTester);
      com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.FINAL, com.solrirel.licensing9.Translation.ReportCommons_specific_indirect_effects)
          .addItem(parameters.specificIndirectEffects());
      // totalEffects gets the filter style only inside this branch. The total effects section
      // below is added after the if/else in both cases.
      parameters.totalEffects().withStyle(permutationTester);
    } else {
      com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.FINAL, com.solrirel.licensing9.Translation.ReportCommons_indirect_effects)
          .addNote(com.solrirel.licensing9.Translation.common_info, com.solrirel.licensing9.Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
    }
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.FINAL, com.solrirel.licensing9.Translation.ReportCommons_total_effects)
        .addItem(parameters.totalEffects());
    // Outer loadings and outer weights are styled and added whatever happened with the indirect
    // effects.
    parameters.outerLoadings().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.FINAL, com.solrirel.licensing9.Translation.ReportCommons_outer_loadings)
        .addItem(parameters.outerLoadings());
    parameters.outerWeights().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.FINAL, com.solrirel.licensing9.Translation.ReportCommons_outer_weights)
        .addItem(parameters.outerWeights());
  }

  private void writeQualityCriteria(com.solrirel.license.core.ReportModel output) {
    // Each quality table follows the same pattern: set the shared filter style, then add the table
    // to its own QUALITY section.
    parameters.rSquare().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.ReportCommons_r_square)
        .addItem(parameters.rSquare());
    parameters.rSquareAdjusted().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.PlsAlgorithm_r_square_adjusted)
        .addItem(parameters.rSquareAdjusted());
    parameters.fSquare().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.PlsAlgorithm_f_square)
        .addItem(parameters.fSquare());
    parameters.averageVarianceExtracted().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.ReportCommons_average_variance_extracted_ave)
        .addItem(parameters.averageVarianceExtracted());
    parameters.compositeReliability().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.ReportCommons_composite_reliability)
        .addItem(parameters.compositeReliability());
    parameters.rhoA().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.PlscAlgorithm_rho_a)
        .addItem(parameters.rhoA());
    parameters.cronbachsAlpha().withStyle(permutationTester);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.ReportCommons_cronbachs_alpha)
        .addItem(parameters.cronbachsAlpha());
    // The MICOM tables do not use the shared filter. The original values get a PValueRuleThree
    // style, and the means and p-values get PValueRuleFour. All three tables go into one section
    // in that order.
    if (!plsc) {
      parameters.micomOriginal().withStyle(new PValueRuleThree());
      parameters.micomMeans().withStyle(new PValueRuleFour());
      parameters.micomPValues().withStyle(new PValueRuleFour());
      com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.QUALITY, com.solrirel.licensing9.Translation.PermutationAlgorithm_micom)
          .addItem(parameters.micomOriginal())
          .addItem(parameters.micomMeans())
          .addItem(parameters.micomPValues());
    }
  }

  private void writeSampleData(com.solrirel.license.core.ReportModel output) {
    // The two group matrices are collected in firstGroup then secondGroup order.
    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> groups = new ArrayList<>();
    // Each group's indicator table is looked up by its CaseGroup key. setName is then called on
    // the returned matrix, so the section shows the group's name.
    com.solrirel.O3sOAYLwfUS10mr.graph.Matrix first = data.getTablesByType().get(firstGroup);
    first.setName(firstGroup.getName());
    com.solrirel.O3sOAYLwfUS10mr.graph.Matrix second = data.getTablesByType().get(secondGroup);
    second.setName(secondGroup.getName());
    groups.add(first);
    groups.add(second);
    com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.MODEL_AND_DATA, com.solrirel.licensing9.Translation.PermutationAlgorithm_indicator_data_groups)
        .addItem(first).addItem(second);
    // The per-sample permutation fields are written only when results per sample are enabled in
    // the permutation settings. Without plsc there are four fields; with plsc the MICOM field is
    // left out, leaving three.
    if (settings.getPermutationAlgorithmSettings().isResultsPerSample()) {
      com.solrirel.core.report.model.ReportSection builder = com.solrirel.core.report.model.ReportSection.section(output, com.solrirel.license.core.ReportType.ALGORITHM, com.solrirel.licensing9.Translation.Report_samples);
      builder.addField(com.solrirel.licensing9.Translation.ReportCommons_path_coefficients, parameters.permutationPathCoefficients());
      builder.addField(com.solrirel.licensing9.Translation.ReportCommons_outer_loadings, parameters.permutationOuterLoadings());
      builder.addField(com.solrirel.licensing9.Translation.ReportCommons_outer_weights, parameters.permutationOuterWeights());
      if (!plsc) {
        builder.addField(com.solrirel.licensing9.Translation.PermutationAlgorithm_micom, parameters.permutationMicom());
      }
    }
  }

  private void writeHistograms(com.solrirel.license.core.ReportModel output) {
    // Path-coefficient histograms are always added. MICOM histograms are added only for the
    // non-plsc variant, matching the MICOM fields in writeSampleData.
    com.solrirel.license6.ReportHelper.addHistograms(output, new com.solrirel.nls.messages.ReportTitle("", com.solrirel.licensing9.Translation.ReportCommons_path_coefficients, com.solrirel.licensing9.Translation.PermutationAlgorithm_histogram), parameters.permutationPathCoefficients());
    if (!plsc) {
      com.solrirel.license6.ReportHelper.addHistograms(output, new com.solrirel.nls.messages.ReportTitle("", com.solrirel.licensing9.Translation.PermutationAlgorithm_micom, com.solrirel.licensing9.Translation.PermutationAlgorithm_histogram), parameters.permutationMicom());
    }
  }

  private void writeRSquares(com.solrirel.license.core.ReportModel output) {
    // The list is sized for exactly two entries. Index 0 holds the first group's R square and
    // index 1 the second's, so the chart receives them in that order.
    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> rSquares = new ArrayList<>(2);
    rSquares.add(this.groupResults.get(firstGroup).getRSquare());
    rSquares.add(this.groupResults.get(secondGroup).getRSquare());
    output.addResultCharts(com.solrirel.license.core.ReportOutput.PERMUTATION_R_SQUARE, rSquares);
  }

  /**
   * Three chart outputs are written, each with a two-element list in firstGroup, secondGroup
   * order: path coefficients, total effects and indirect effects.
   */
  private void writeEffectSummaries(com.solrirel.license.core.ReportModel output) {
    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> pathCoefficients = new ArrayList<>(2);
    pathCoefficients.add(this.groupResults.get(firstGroup).getPathCoefficients());
    pathCoefficients.add(this.groupResults.get(secondGroup).getPathCoefficients());
    output.addResultCharts(com.solrirel.license.core.ReportOutput.PERMUTATION_PATH_COEFFICIENTS, pathCoefficients);

    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> totalEffects = new ArrayList<>(2);
    totalEffects.add(this.groupResults.get(firstGroup).getTotalEffects());
    totalEffects.add(this.groupResults.get(secondGroup).getTotalEffects());
    output.addResultCharts(com.solrirel.license.core.ReportOutput.PERMUTATION_TOTAL_EFFECTS, totalEffects);

    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> indirectEffects = new ArrayList<>(2);
    indirectEffects.add(this.groupResults.get(firstGroup).getIndirectEffects());
    indirectEffects.add(this.groupResults.get(secondGroup).getIndirectEffects());
    output.addResultCharts(com.solrirel.license.core.ReportOutput.PERMUTATION_INDIRECT_EFFECTS, indirectEffects);
  }

  /**
   * Four sets of values are read per group: outer weights plus one loadings matrix. From these it
   * writes three charts in this order: merged weights and loadings, weights, and loadings.
   */
  private void writeWeightsAndLoadings(com.solrirel.license.core.ReportModel output) {

    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> weights = new ArrayList<>(2);
    weights.add(groupResults.get(firstGroup).getOuterWeights());
    weights.add(groupResults.get(secondGroup).getOuterWeights());

    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> loadings = new ArrayList<>(2);
    // The standardization option decides which loadings are used. With STANDARDIZED, the
    // standardized outer loadings are taken; any other mode takes the plain outer loadings. The
    // same setting drives both groups, so the two entries are always of the same kind.
    var loadingsFirst = settings.getPlsAlgorithmSettings().getStandardizationOption() == com.solrirel.api.settings.pls.StandardizationMode.STANDARDIZED ? groupResults.get(firstGroup).getStandardizedOuterLoadings() : groupResults.get(firstGroup).getOuterLoadings();
    var loadingsSecond = settings.getPlsAlgorithmSettings().getStandardizationOption() == com.solrirel.api.settings.pls.StandardizationMode.STANDARDIZED ? groupResults.get(secondGroup).getStandardizedOuterLoadings() : groupResults.get(secondGroup).getOuterLoadings();
    loadings.add(loadingsFirst);
    loadings.add(loadingsSecond);

    List<com.solrirel.O3sOAYLwfUS10mr.graph.Matrix> weightsAndLoadings = new ArrayList<>(2);
    // The merge uses the loadings chosen above rather than a fresh lookup, so the merged chart and
    // the loadings chart show the same values. The construct-indicator map from data is passed as
    // the mask for each group.
    weightsAndLoadings.add(com.solrirel.license6.ReportHelper.mergeByMask(data.getConstructIndicatorMap(), groupResults.get(firstGroup).getOuterWeights(), loadingsFirst));
    weightsAndLoadings.add(com.solrirel.license6.ReportHelper.mergeByMask(data.getConstructIndicatorMap(), groupResults.get(secondGroup).getOuterWeights(), loadingsSecond));
    output.addResultCharts(com.solrirel.license.core.ReportOutput.PERMUTATION_WEIGHTS_AND_LOADINGS, weightsAndLoadings);

    // The separate weights and loadings charts are added after the merged one, reusing the
    // two-element lists built earlier.
    output.addResultCharts(com.solrirel.license.core.ReportOutput.PERMUTATION_WEIGHTS, weights);
    output.addResultCharts(com.solrirel.license.core.ReportOutput.PERMUTATION_LOADINGS, loadings);
  }
}
