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
 * Fills a bootstrapping report from the estimates, interval bounds and per-sample matrices
 * supplied by the parameters, plus the bootstrap results held here.
 */
final class BootstrapReport extends AbstractReport<WeightingModelReport, InfoProvider> {
    private ConstructResult bootstrapResults;
    private boolean hideFitMetrics;

    public BootstrapReport(Weighting algorithm, WeightingModelReport modelReport, InfoProvider parameters, ModelFileSettings settings, ConstructResult bootstrapResults, boolean isConsistent, boolean hideFitMetrics) {
        // The consistent flag only chooses which bootstrap mode the base report is built with; the
        // other arguments go to the base class unchanged.
        super(isConsistent ? AlgorithmType.BOOTSTRAPPINGC : AlgorithmType.BOOTSTRAPPING, algorithm, modelReport, parameters, settings);
        this.bootstrapResults = bootstrapResults;
        this.hideFitMetrics = hideFitMetrics;
    }

    @Override
    protected void fillOutput(ReportModel model) {
        // The shared report content is built before any bootstrapping section is added.
        ReportBuilder.buildReport(model, data, context);
        writeIndicatorData(model);
        writeSamples(model);
        writeEffectsAndLoadings(model);
        // Runs after writeEffectsAndLoadings, so that method's significance filter has visited its
        // matrices before this one builds its own.
        writeQualityAndValidity(model);
        writeFitMetrics(model);
        writeBootstrapHistograms(model);
        writePathValues(model);
        writeOuterModelValues(model);
        writeQualityMetrics(model);
    }

    private void writeIndicatorData(ReportModel model) {
        // The row count comes from the bootstrap results, not from the parameters object.
        ReportSection.section(model, ReportType.MODEL_AND_DATA, ReportCommons_indicator_data_standardized)
                .withSampledRows(bootstrapResults.sampleCount());
    }

    private void writeBootstrapHistograms(ReportModel model) {
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_path_coefficients_histogram, parameters.bootstrapPathCoefficients());
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_indirect_effects_histogram, parameters.bootstrapIndirectEffects());
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_total_effects_histogram, parameters.bootstrapTotalEffects());
        ReportHelper.addHistograms(model, BootstrappingAlgorithm_outer_weights_histogram, parameters.bootstrapOuterWeights());
    }

    private void writeQualityMetrics(ReportModel model) {
        model.put(ReportOutput.BOOTSTRAPPING_R_SQUARE, bootstrapResults.bootstrapRSquare());
        model.put(ReportOutput.BOOTSTRAPPING_R_SQUARE_ADUSTED, bootstrapResults.bootstrapRSquareAdjusted());
        model.put(ReportOutput.BOOTSTRAPPING_CRONBACHS_ALPHA, bootstrapResults.bootstrapCronbachsAlpha());
        model.put(ReportOutput.BOOTSTRAPPING_COMPOSITE_RELIABILITY, bootstrapResults.bootstrapCompositeReliability());
        model.put(ReportOutput.BOOTSTRAPPING_RHO_A, bootstrapResults.bootstrapRhoA());
        model.put(ReportOutput.BOOTSTRAPPING_AVE, bootstrapResults.bootstrapAve());
    }

    private void writeOuterModelValues(ReportModel model) {
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_P_VALUES, parameters.outerModelPValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_T_VALUES, parameters.outerModelTValues());
        // The same P-value matrix feeds both the standalone output and the combined output with
        // the outer model values.
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES, parameters.outerModelValues(), parameters.outerModelPValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES, parameters.outerModelValues(), parameters.outerModelTValues());
    }

    private void writePathValues(ReportModel model) {
        model.addResultChart(ReportOutput.BOOTSTRAPPING_P_VALUES, parameters.pValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_T_VALUES, parameters.tValues());
        // Estimates are paired with the same P and T matrices written alone just above.
        model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES, parameters.pathCoefficientEstimates(), parameters.pValues());
        model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES, parameters.pathCoefficientEstimates(), parameters.tValues());
    }

    private void writeFitMetrics(ReportModel model) {
        ModelFit v = new ModelFit();
        // Fit matrices may be null, so they are filtered before accept is called; a null would
        // throw here. The same getters are still passed to addMatrix below, null or not.
        Stream.of(parameters.fitSrmrMatrix(), parameters.fitDUlsMatrix(), parameters.fitDGMatrix()).filter(Objects::nonNull).forEach(matrix -> matrix.accept(v));
        // The last argument is the negation of hideFitMetrics and is identical for all three fit
        // sections.
        ReportSection.section(model, ReportType.FIT, PlsAlgorithm_srmr).addColumns(null, parameters.fitSrmrMatrix(), null, !hideFitMetrics);
        ReportSection.section(model, ReportType.FIT, PlsAlgorithm_d_ULS).addColumns(null, parameters.fitDUlsMatrix(), null, !hideFitMetrics);
        ReportSection.section(model, ReportType.FIT, PlsAlgorithm_d_G).addColumns(null, parameters.fitDGMatrix(), null, !hideFitMetrics);
    }

    private void writeQualityAndValidity(ReportModel model) {
        // The filter uses the significance level from the bootstrapping settings. It is rebuilt in
        // writeEffectsAndLoadings rather than shared between the two methods.
        SignificanceFilter t = new SignificanceFilter(settings.getBootstrappingAlgorithmSettings().getSignificanceLevel(), integer -> integer == 4);
        // Null matrices are skipped because accept on null would throw. Every non-null matrix is
        // visited before any section below is written.
        Stream.of(parameters.rSquare(), parameters.rSquareAdjusted(), parameters.fSquare(), parameters.ave(), parameters.compositeReliability(), parameters.rhoA(), parameters.cronbachsAlpha(), parameters.latentCorrelations()).filter(Objects::nonNull).forEach(matrix -> matrix.addHighlighter(t));
        // Each quality section gets the estimate with its matching Lower and Upper matrices, in
        // that order.
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_r_square).addColumns(parameters.rSquare(), parameters.rSquareLower(), parameters.rSquareUpper());
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_r_square_adjusted).addColumns(parameters.rSquareAdjusted(), parameters.rSquareAdjustedLower(), parameters.rSquareAdjustedUpper());
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_f_square).addColumns(parameters.fSquare(), parameters.fSquareLower(), parameters.fSquareUpper());
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_average_variance_extracted_ave).addColumns(parameters.ave(), parameters.aveLower(), parameters.aveUpper());
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_composite_reliability).addColumns(parameters.compositeReliability(), parameters.compositeReliabilityLower(), parameters.compositeReliabilityUpper());
        ReportSection.section(model, ReportType.QUALITY, PlscAlgorithm_rho_a).addColumns(parameters.rhoA(), parameters.rhoALower(), parameters.rhoAUpper());
        ReportSection.section(model, ReportType.QUALITY, ReportCommons_cronbachs_alpha).addColumns(parameters.cronbachsAlpha(), parameters.cronbachsAlphaLower(), parameters.cronbachsAlphaUpper());
        // HTMT passes null where the other sections pass an estimate and supplies only the bounds.
        // The last argument is true when the HTMT matrix is null or has zero rows. With
        // short-circuit ||, rows() is never called on a null matrix.
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_heterotrait_monotrait_ratio_htmt).addColumns(null, parameters.htmtLower(), parameters.htmtUpper(), parameters.htmtMatrix() == null || parameters.htmtMatrix().rows() == 0);
        ReportSection.section(model, ReportType.QUALITY, PlsAlgorithm_latent_variable_correlations).addColumns(parameters.latentCorrelations(), parameters.latentCorrelationsLower(), parameters.latentCorrelationsUpper());
    }

    private void writeEffectsAndLoadings(ReportModel model) {
        SignificanceFilter t = new SignificanceFilter(settings.getBootstrappingAlgorithmSettings().getSignificanceLevel(), integer -> integer == 4);
        // Conditional direct and indirect effects are not in this stream, so the filter never
        // visits them, although they still get sections below.
        Stream.of(parameters.pathCoefficients(), parameters.interceptsMatrix(), parameters.totalIndirectEffects(), parameters.specificIndirectEffects(), parameters.totalEffects(), parameters.outerLoadings(), parameters.outerWeights()).filter(Objects::nonNull).forEach(matrix -> matrix.addHighlighter(t));
        // Only the path coefficients section calls addValuesWithCi before its values are added.
        ReportSection.section(model, ReportType.FINAL, ReportCommons_path_coefficients).expand().addColumns(parameters.pathCoefficients(), parameters.pathCoefficientsLower(), parameters.pathCoefficientsUpper());
        ReportSection.section(model, ReportType.FINAL, IpaAlgorithm_intercepts).addColumns(parameters.interceptsMatrix(), parameters.interceptsLower(), parameters.interceptsUpper());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_total_indirect_effects).addColumns(parameters.totalIndirectEffects(), parameters.totalIndirectEffectsLower(), parameters.totalIndirectEffectsUpper());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_specific_indirect_effects).addColumns(parameters.specificIndirectEffects(), parameters.specificIndirectEffectsLower(), parameters.specificIndirectEffectsUpper());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_total_effects).addColumns(parameters.totalEffects(), parameters.totalEffectsLower(), parameters.totalEffectsUpper());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_outer_loadings).addColumns(parameters.outerLoadings(), parameters.outerLoadingsLower(), parameters.outerLoadingsUpper());
        ReportSection.section(model, ReportType.FINAL, ReportCommons_outer_weights).addColumns(parameters.outerWeights(), parameters.outerWeightsLower(), parameters.outerWeightsUpper());
        ReportSection.section(model, ReportType.FINAL, ProcessAlgorithm_conditional_direct_effects).addColumns(parameters.conditionalDirectEffects(), parameters.conditionalDirectEffectsLower(), parameters.conditionalDirectEffectsUpper());
        ReportSection.section(model, ReportType.FINAL, ProcessAlgorithm_conditional_indirect_effects).addColumns(parameters.conditionalIndirectEffects(), parameters.conditionalIndirectEffectsLower(), parameters.conditionalIndirectEffectsUpper());
    }

    private void writeSamples(ReportModel model) {
        ReportSection section = ReportSection.section(model, ReportType.ALGORITHM, Report_samples);
        // Per-sample results are written only when enabled in the bootstrapping settings;
        // otherwise the section holds just the note.
        if (settings.getBootstrappingAlgorithmSettings().isResultsPerSample()) {
            section.add(ReportCommons_path_coefficients, parameters.bootstrapPathCoefficients());
            // Intercept samples are added only when the PLS standardization option is
            // UNSTANDARDIZED. For any other option the call is still made, with null.
            section.addField(IpaAlgorithm_intercepts, settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.UNSTANDARDIZED? parameters.interceptSamples() : null);
            section.add(ReportCommons_total_indirect_effects, parameters.bootstrapIndirectEffects());
            section.add(ReportCommons_specific_indirect_effects, parameters.specificIndirectEffectSamples());
            section.add(ReportCommons_total_effects, parameters.bootstrapTotalEffects());
            section.add(ReportCommons_outer_loadings, parameters.bootstrapOuterLoadings());
            section.add(ReportCommons_outer_weights, parameters.bootstrapOuterWeights());
            section.add(ReportCommons_r_square, parameters.rSquareSamples());
            section.add(PlsAlgorithm_r_square_adjusted, parameters.rSquareAdjustedSamples());
            section.add(PlsAlgorithm_f_square, parameters.fSquareSamples());
            section.add(ReportCommons_average_variance_extracted_ave, parameters.aveSamples());
            section.add(ReportCommons_composite_reliability, parameters.compositeReliabilitySamples());
            section.add(PlscAlgorithm_rho_a, parameters.rhoASamples());
            section.add(ReportCommons_cronbachs_alpha, parameters.cronbachsAlphaSamples());
            section.add(PlsAlgorithm_heterotrait_monotrait_ratio_htmt, parameters.htmtSamples());
            section.add(PlsAlgorithm_latent_variable_correlations, parameters.latentCorrelationsSamples());
            section.add(PlsAlgorithm_srmr, parameters.srmrSamples());
            section.add(PlsAlgorithm_d_ULS, parameters.dUlsSamples());
            section.add(PlsAlgorithm_d_G, parameters.dGSamples());
        } else {
            section.addNote(common_info);
        }
    }
}
