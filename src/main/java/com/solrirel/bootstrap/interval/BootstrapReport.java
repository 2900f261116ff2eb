/*
 * Assembles the bootstrapping report by filling a ReportModel with sections, fields and charts
 * drawn from three sources: the BootstrapStatistics held in the inherited parameters field, the
 * ConstructResult passed to the constructor, and the inherited settings. fillOutput is the single
 * entry point. It first lets ReportBuilder build the base report from the inherited data and
 * context, then calls each private writer in a fixed sequence. The writers that style matrices
 * (fit, quality, effects) call withStyle on each non-null matrix before handing it to a
 * ReportSection. The three-argument addColumns calls carry a boolean flag that controls the
 * section.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;

import java.util.Objects;
import java.util.stream.Stream;

import static com.solrirel.licensing9.Translation.*;

/**
 * Subclass of AbstractReport typed on the model report and BootstrapStatistics; the inherited
 * parameters, settings, data and context fields are what every writer below reads, together with
 * the two fields declared here.
 */
final class BootstrapReport extends AbstractReport<WeightingModelReport, BootstrapStatistics> {
    /**
     * Supplies the primary indicator table for writeIndicatorData and every chart in
     * writeQualityMetrics; it must be non-null before fillOutput runs, because both methods
     * dereference it directly.
     */
    private ConstructResult bootstrapResults;
    /**
     * Read only in writeFitMetrics, where it is inverted and passed as the last addColumns
     * argument of the three fit sections.
     */
    private boolean hideFitMetrics;

    public BootstrapReport(Weighting algorithm, WeightingModelReport modelReport, BootstrapStatistics parameters, ModelFileSettings settings, ConstructResult bootstrapResults, boolean isConsistent, boolean hideFitMetrics) {
        // isConsistent only picks the algorithm type: true gives BOOTSTRAPPINGC, false gives
        // BOOTSTRAPPING. The algorithm, model report, statistics and settings go straight to the
        // superclass.
        super(isConsistent ? AlgorithmType.BOOTSTRAPPINGC : AlgorithmType.BOOTSTRAPPING, algorithm, modelReport, parameters, settings);
        this.bootstrapResults = bootstrapResults;
        this.hideFitMetrics = hideFitMetrics;
    }

    @Override
    protected void fillOutput(ReportModel model) {
        // The base report is built from data and context before any bootstrap-specific section,
        // field or chart is added by the writers that follow.
        ReportBuilder.buildReport(model, data, context);
        writeIndicatorData(model);
        writeSamples(model);
        writeEffectsAndLoadings(model);
        writeQualityAndValidity(model);
        writeFitMetrics(model);
        writeBootstrapHistograms(model);
        writePathValues(model);
        writeOuterModelValues(model);
        writeQualityMetrics(model);
    }

    private void writeIndicatorData(ReportModel model) {
        // The indicator data the original sample was estimated on (standardized unless the settings say otherwise).
        ReportSection.section(model, ReportType.MODEL_AND_DATA, ReportCommons_indicator_data_standardized)
                .addItem(bootstrapResults.getPrimaryTable());
    }

    private void writeBootstrapHistograms(ReportModel model) {
        // One histogram set per original-sample matrix, for path coefficients, indirect effects,
        // total effects and outer weights in that sequence; each is titled by its translation key.
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_path_coefficients_histogram, parameters.getInnerWeightsOriginal());
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_indirect_effects_histogram, parameters.getIndirectEffectsOriginal());
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_total_effects_histogram, parameters.getTotalEffectsOriginal());
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_outer_weights_histogram, parameters.getOuterWeightsOriginal());
    }

    private void writeQualityMetrics(ReportModel model) {
        // Unlike the other writers, these charts come from bootstrapResults rather than
        // parameters, and use addResultCharts (plural) with one result per quality measure.
        model.addResultCharts(ReportOutput.BOOTSTRAPPING_R_SQUARE, bootstrapResults.getRSquare());
        model.addResultCharts(ReportOutput.BOOTSTRAPPING_R_SQUARE_ADUSTED, bootstrapResults.getRSquareAdjusted());
        model.addResultCharts(ReportOutput.BOOTSTRAPPING_CRONBACHS_ALPHA, bootstrapResults.getCronbachsAlpha());
        model.addResultCharts(ReportOutput.BOOTSTRAPPING_COMPOSITE_RELIABILITY, bootstrapResults.getCompositeReliabilityRhoC());
        model.addResultCharts(ReportOutput.BOOTSTRAPPING_RHO_A, bootstrapResults.getCompositeReliabilityRhoA());
        model.addResultCharts(ReportOutput.BOOTSTRAPPING_AVE, bootstrapResults.getAverageVariance());
    }

    private void writeOuterModelValues(ReportModel model) {
        // The first two outputs chart a single statistic matrix. The last two pair the merged
        // covariance matrix with that same p-value or t-value matrix, the value matrix first and
        // the statistic second.
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_P_VALUES, parameters.getMergedStatisticsMatrix());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_T_VALUES, parameters.getOuterModelTValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES, parameters.getCovarianceMerged(), parameters.getMergedStatisticsMatrix());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES, parameters.getCovarianceMerged(), parameters.getOuterModelTValues());
    }

    private void writePathValues(ReportModel model) {
        // Same pattern as the outer model: plain p and t charts first, then combined charts that
        // pair the labelled inner weights with the matching statistic matrix.
        model.addResultChart(ReportOutput.BOOTSTRAPPING_P_VALUES, parameters.getInnerWeightsTestValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_T_VALUES, parameters.getInnerWeightsTValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES, parameters.getInnerWeightsWithLabels(), parameters.getInnerWeightsTestValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES, parameters.getInnerWeightsWithLabels(), parameters.getInnerWeightsTValues());
    }

    private void writeFitMetrics(ReportModel model) {
        // The ModelFit style goes on each of the three fit matrices that is present; the null
        // filter keeps withStyle from being called on a missing one.
        ModelFit v = new ModelFit();
        Stream.of(parameters.getSrmrStdDev(), parameters.getUlsStdDev(), parameters.getUlsSecondStdDev()).filter(Objects::nonNull).forEach(matrix -> matrix.withStyle(v));
        // Only the middle column is given; the first and third are null. The flag is the inverse
        // of hideFitMetrics, so hideFitMetrics = true passes false, and false passes true.
        ReportSection.section(model, ReportType.FIT, PlsAlgorithm_srmr).addColumns(null, parameters.getSrmrStdDev(), null, !hideFitMetrics);
        ReportSection.section(model, ReportType.FIT, PlsAlgorithm_d_ULS).addColumns(null, parameters.getUlsStdDev(), null, !hideFitMetrics);
        ReportSection.section(model, ReportType.FIT, PlsAlgorithm_d_G).addColumns(null, parameters.getUlsSecondStdDev(), null, !hideFitMetrics);
    }

    private void writeQualityAndValidity(ReportModel model) {
        // The filter combines the configured bootstrap significance level with a predicate that is
        // true only for the integer 4. A fresh filter is built per call; writeEffectsAndLoadings
        // builds its own identical one.
        SignificanceFilter t = new SignificanceFilter(settings.getBootstrappingAlgorithmSettings().getSignificanceLevel(), integer -> integer == 4);
        // Styling happens here, before the matrices reach their sections below. Nulls are dropped
        // so that absent results are skipped instead of dereferenced.
        Stream.of(parameters.getRSquareMean(), parameters.getRSquareAdjustedMean(), parameters.getFSquareStdDev(), parameters.getAverageVarianceExtractedMean(), parameters.getCompositeReliabilityRhoCMean(), parameters.getCompositeReliabilityRhoAMean(), parameters.getCronbachsAlphaMean(), parameters.getHtmtCriterionPairsStdDev()).filter(Objects::nonNull).forEach(matrix -> matrix.withStyle(t));
        // Each quality section gets the estimate with its matching Lower and Upper matrices, in
        // that order; without them (bootstrapping of the most important results) it notes that
        // the result is not contained.
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_r_square).addColumns(parameters.getRSquareMean(), parameters.getRSquareStdDev(), parameters.getRSquareConfidenceIntervals(), true);
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_r_square_adjusted).addColumns(parameters.getRSquareAdjustedMean(), parameters.getRSquareAdjustedStdDev(), parameters.getRSquareAdjustedConfidenceIntervals(), true);
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_f_square).addColumns(parameters.getFSquareStdDev(), parameters.getFSquareMean(), parameters.getFSquareConfidenceIntervals(), true);
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_average_variance_extracted_ave).addColumns(parameters.getAverageVarianceExtractedMean(), parameters.getAverageVarianceExtractedStdDev(), parameters.getAverageVarianceExtractedConfidenceIntervals(), true);
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_composite_reliability).addColumns(parameters.getCompositeReliabilityRhoCMean(), parameters.getCompositeReliabilityRhoCStdDev(), parameters.getCompositeReliabilityRhoCConfidenceIntervals(), true);
        ReportSection.section(model, ReportType.QUALITY, PlscAlgorithm_rho_a).addColumns(parameters.getCompositeReliabilityRhoAMean(), parameters.getCompositeReliabilityRhoAStdDev(), parameters.getCompositeReliabilityRhoAConfidenceIntervals(), true);
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_cronbachs_alpha).addColumns(parameters.getCronbachsAlphaMean(), parameters.getCronbachsAlphaStdDev(), parameters.getCronbachsAlphaConfidenceIntervals(), true);
        // For HTMT the first column is null and the flag is computed rather than fixed: it is true
        // when the HTMT StdDev matrix is null or has zero rows, and false otherwise. For example,
        // a StdDev matrix with 3 rows gives false.
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_heterotrait_monotrait_ratio_htmt).addColumns(null, parameters.getHtmtCriterionMean(), parameters.getHtmtCriterionConfidenceIntervals(), parameters.getHtmtCriterionStdDev() == null || parameters.getHtmtCriterionStdDev().rows() == 0);
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_latent_variable_correlations).addColumns(parameters.getHtmtCriterionPairsStdDev(), parameters.getHtmtCriterionPairsMean(), parameters.getHtmtCriterionPairsConfidenceIntervals(), true);
    }

    private void writeEffectsAndLoadings(ReportModel model) {
        // Same significance level and predicate as in writeQualityAndValidity, applied to the
        // effect, intercept and loading matrices.
        SignificanceFilter t = new SignificanceFilter(settings.getBootstrappingAlgorithmSettings().getSignificanceLevel(), integer -> integer == 4);
        // Only non-null matrices are styled, and this is done before the sections below receive
        // them.
        Stream.of(parameters.getInnerWeightsStdDev(), parameters.getInterceptsMean(), parameters.getIndirectEffectsStdDev(), parameters.getSpecificIndirectEffectsConfidenceIntervals(), parameters.getTotalEffectsStdDev(), parameters.getOuterLoadingsStdDev(), parameters.getOuterWeightsStdDev()).filter(Objects::nonNull).forEach(matrix -> matrix.withStyle(t));
        // Only the path coefficients section is expanded, and expand() is chained before its
        // columns are added. The sections here use the three-argument addColumns without a flag.
        ReportSection.section(model, ReportType.FINAL, ReportCommons_path_coefficients).expand().addColumns(parameters.getInnerWeightsStdDev(), parameters.getInnerWeightsMean(), parameters.getInnerWeightsConfidenceIntervals());
        ReportSection.section(model, ReportType.FINAL, IpaAlgorithm_intercepts).addColumns(parameters.getInterceptsMean(), parameters.getInterceptsStdDev(), parameters.getInterceptsConfidenceIntervals());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_total_indirect_effects).addColumns(parameters.getIndirectEffectsStdDev(), parameters.getIndirectEffectsMean(), parameters.getIndirectEffectsConfidenceIntervals());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_specific_indirect_effects).addColumns(parameters.getSpecificIndirectEffectsConfidenceIntervals(), parameters.getSpecificIndirectEffectsMean(), parameters.getSpecificIndirectEffectsStdDev());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_total_effects).addColumns(parameters.getTotalEffectsStdDev(), parameters.getTotalEffectsMean(), parameters.getTotalEffectsConfidenceIntervals());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_outer_loadings).addColumns(parameters.getOuterLoadingsStdDev(), parameters.getOuterLoadingsMean(), parameters.getOuterLoadingsConfidenceIntervals());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_outer_weights).addColumns(parameters.getOuterWeightsStdDev(), parameters.getOuterWeightsMean(), parameters.getOuterWeightsConfidenceIntervals());
        // The conditional direct and indirect effect sections are added after the outer weights,
        // each taking its Confidence Intervals, Mean and StdDev matrices in that argument order.
        ReportSection.section(model, ReportType.FINAL, ProcessAlgorithm_conditional_direct_effects).addColumns(parameters.getConditionalDirectEffectsConfidenceIntervals(), parameters.getConditionalDirectEffectsMean(), parameters.getConditionalDirectEffectsStdDev());
        ReportSection.section(model, ReportType.FINAL, ProcessAlgorithm_conditional_indirect_effects).addColumns(parameters.getConditionalIndirectEffectsConfidenceIntervals(), parameters.getConditionalIndirectEffectsMean(), parameters.getConditionalIndirectEffectsStdDev());
    }

    private void writeSamples(ReportModel model) {
        // The section is created whether or not per-sample results are requested, so the samples
        // heading exists in both branches.
        ReportSection section = ReportSection.section(model, ReportType.ALGORITHM, Report_samples);
        // With per-sample results enabled, every original-sample matrix is added as a named field;
        // otherwise the section only receives a note.
        if (settings.getBootstrappingAlgorithmSettings().isResultsPerSample()) {
            section.addField(ReportCommons_path_coefficients, parameters.getInnerWeightsOriginal());
            // Intercepts are only reported when the PLS standardization option is UNSTANDARDIZED;
            // any other mode passes null for this field.
            section.addField(IpaAlgorithm_intercepts, settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.UNSTANDARDIZED? parameters.getInterceptsOriginal() : null);
            section.addField(ReportCommons_total_indirect_effects, parameters.getIndirectEffectsOriginal());
            section.addField(ReportCommons_specific_indirect_effects, parameters.getSpecificIndirectEffectsOriginal());
            section.addField(ReportCommons_total_effects, parameters.getTotalEffectsOriginal());
            section.addField(ReportCommons_outer_loadings, parameters.getOuterLoadingsOriginal());
            section.addField(ReportCommons_outer_weights, parameters.getOuterWeightsOriginal());
            section.addField(ReportCommons_r_square, parameters.getRSquareOriginal());
            section.addField(PlsAlgorithm_r_square_adjusted, parameters.getRSquareAdjustedOriginal());
            section.addField(PlsAlgorithm_f_square, parameters.getFSquareOriginal());
            section.addField(ReportCommons_average_variance_extracted_ave, parameters.getAverageVarianceExtractedOriginal());
            section.addField(ReportCommons_composite_reliability, parameters.getCompositeReliabilityRhoCOriginal());
            section.addField(PlscAlgorithm_rho_a, parameters.getCompositeReliabilityRhoAOriginal());
            section.addField(ReportCommons_cronbachs_alpha, parameters.getCronbachsAlphaOriginal());
            section.addField(PlsAlgorithm_heterotrait_monotrait_ratio_htmt, parameters.getHtmtCriterionOriginal());
            section.addField(PlsAlgorithm_latent_variable_correlations, parameters.getHtmtCriterionPairsOriginal());
            section.addField(PlsAlgorithm_srmr, parameters.getSrmrOriginal());
            section.addField(PlsAlgorithm_d_ULS, parameters.getUlsOriginal());
            section.addField(PlsAlgorithm_d_G, parameters.getUlsSecondOriginal());
        } else {
            // When results per sample are off, the common_info note is the only content added to
            // the samples section.
            section.addNote(common_info);
        }
    }
}
