/*
 * Builds the report for covariance-based SEM bootstrapping from a bootstrapping result, the model
 * file settings and a FimixResults object. fillOutput runs ten private steps in a fixed order: a
 * failure warning, the per-sample tables, estimate and quality sections styled by one shared
 * significance filter, then p-value and t-value charts, the FIMIX quality series and the
 * histograms. The filter is built once in the constructor from the configured significance level,
 * and both styling steps reuse it. The statistics tables have link or model rows and string
 * columns. The chart steps read column 0 as the estimate, column 3 as the t-value and column 4 as
 * the p-value.
 */
package com.solrirel.cbsem.bootstrap;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.license.client.Model;
import com.solrirel.cbsem.algorithm.FimixResults;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.InfoProvider;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.TableUtils;
import com.solrirel.licensing9.Translation;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * Report generator for Covariance-Based SEM Bootstrapping.
 * Handles significance filtering and formatting for results.
 */
final class CbsemBootstrappingReport extends AbstractReport<SemAlgorithm, CbsemBootstrappingResult> {
   
    /**
     * FimixResults supplied at construction. addQualityHeadlines reads its four quality series, so
     * the field must be set before fillOutput runs.
     */
    protected FimixResults sibling;
    /**
     * Read only by addCorrelationSignificance. The correlation and covariance charts are produced
     * only when it equals COMPLETE_BOOTSTRAPPING.
     */
    private BootstrappingMethod bootstrappingType;
    /**
     * When true, addSampleFailureWarning puts the many-sample-failures info on the report. When
     * false, the report carries no such info.
     */
    private boolean reportSampleFailures;
    /**
     * Built once in the constructor and shared by addEstimates and addQualityMetrics, so every
     * styled matrix uses the same significance level and the same column test.
     */
    private SignificanceFilter significanceTest;

    /**
     * The model file settings and results go to the superclass. The methods below read them back
     * as settings and parameters, which this class does not declare and so inherits from
     * AbstractReport.
     */
    public CbsemBootstrappingReport(AlgorithmType kind, Weighting weighting, SemAlgorithm execution,
                                    CbsemBootstrappingResult results, ModelFileSettings model, 
                                    FimixResults fimix, BootstrappingMethod bootType, 
                                    boolean failures) {
        // The superclass must be set up first, because the filter below reads the significance
        // level from the same ModelFileSettings object.
        super(AlgorithmType.CBSEM_BOOTSTRAPPING, weighting, execution, results, model);
        this.sibling = fimix;
        this.bootstrappingType = bootType;
        this.reportSampleFailures = failures;
        // Calculate significance filter based on user settings
        this.significanceTest = new SignificanceFilter(
            model.getCbsemBootstrappingAlgorithmSettings().getSignificanceLevel(),
            index -> index == 4
        );    
    }

    /**
     * Main entry point for generating report sections.
     */
    @Override
    protected void fillOutput(ReportModel report) {
        // The calls hand sections and charts to the report in exactly this order. Reordering them
        // changes the layout of the output.
        addSampleFailureWarning(report);
        addSampleResults(report);
        addEstimates(report);
        addQualityMetrics(report);
        // Placed between the quality metrics and the effect significance charts.
        addReservedSlot(report);
        // The charts for the unstandardized and standardized path coefficients are produced on
        // every run, whatever the bootstrapping type.
        addEffectSignificance(report);
        addOuterModelSignificance(report);
        // Produces output only for complete bootstrapping. For any other method the call adds
        // nothing.
        addCorrelationSignificance(report);
        addQualityHeadlines(report);
        addHistograms(report);
    }

    /**
     * Adds a warning if many bootstrap samples failed.
     */
    private void addSampleFailureWarning(ReportModel report) {
        // Only the flag given to the constructor decides this; no failure count is checked here.
        if (reportSampleFailures) {
            report.setInfo(InfoProvider.CBSEM_MANY_BOOTSTRAPPING_SAMPLE_FAILURES);
        }
    }

    /**
     * Adds nothing.
     */
    private void addReservedSlot(ReportModel report) {
    }

    /**
     * Adds detailed results for individual bootstrap samples.
     */
    private void addSampleResults(ReportModel report) {
        // The section is created whether or not per-sample results are enabled. That way the
        // report always shows a samples entry, filled either with tables or with a single note.
        ReportSection results = ReportSection.section(report, ReportType.ALGORITHM, Translation.Report_samples);
       
        // The per-sample flag comes from the CB-SEM bootstrapping settings in the model file. It
        // adds twenty-one fields, each holding the per-sample values of one result type, from path
        // coefficients through structural error covariances.
        if (settings.getCbsemBootstrappingAlgorithmSettings().isResultsPerSample()) {    
            results.addField(Translation.ReportCommons_path_coefficients, parameters.pathCoefficients());
            results.addField(Translation.CbsemBasicAlgorithm_path_coefficients_stand, parameters.pathCoefficientsStandardized());
            results.addField(Translation.ReportCommons_specific_indirect_effects, parameters.specificIndirectEffects());
            results.addField(Translation.CbsemBasicAlgorithm_specific_indirect_effects_stand, parameters.specificIndirectEffectsStandardized());
            results.addField(Translation.ReportCommons_total_effects, parameters.totalEffects());
            results.addField(Translation.CbsemBasicAlgorithm_total_effects_stand, parameters.totalEffectsStandardized());
            results.addField(Translation.CbsemBasicAlgorithm_factor_loadings, parameters.factorLoadings());
            results.addField(Translation.CbsemBasicAlgorithm_factor_loadings_standardized, parameters.factorLoadingsStandardized());
            results.addField(Translation.CbsemBasicAlgorithm_indicator_weights, parameters.indicatorWeights());
            results.addField(Translation.CbsemBasicAlgorithm_indicator_weights_standardized, parameters.indicatorWeightsStandardized());
            results.addField(Translation.ReportCommons_r_square, parameters.rSquare());
            results.addField(Translation.ReportCommons_average_variance_extracted_ave, parameters.averageVarianceExtracted());
            results.addField(Translation.ReportCommons_composite_reliability, parameters.compositeReliability());
            results.addField(Translation.ReportCommons_cronbachs_alpha, parameters.cronbachsAlpha());
            results.addField(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, parameters.htmt());
            results.addField(Translation.CbsemBootstrapping_factor_correlations, parameters.factorCorrelations());
            results.addField(Translation.CbsemBootstrapping_factor_covariances, parameters.factorCovariances());
            results.addField(Translation.CbsemBootstrapping_measurement_model_error_correlations, parameters.measurementErrorCorrelations());
            results.addField(Translation.CbsemBootstrapping_measurement_model_error_covariances, parameters.measurementErrorCovariances());
            results.addField(Translation.CbsemBootstrapping_structural_model_error_correlations, parameters.structuralErrorCorrelations());
            results.addField(Translation.CbsemBootstrapping_structural_model_error_covariances, parameters.structuralErrorCovariances());
        } else {
            // With per-sample output switched off, the section holds only this common info note
            // instead of the tables.
            results.addNote(Translation.common_info);
        }
    }

    /**
     * Filters and adds parameter estimates to the report.
     */
    private void addEstimates(ReportModel report) {
        // Apply significance filter to all estimate matrices
        Stream.of(parameters.pathCoefficientsUnst(), 
                  parameters.pathCoefficientsStand(), 
                  parameters.specificIndirectEffectsUnst(),
                  parameters.specificIndirectEffectsStand(), 
                  parameters.totalEffectsUnst(), 
                  parameters.factorLoadingsStand(),
                  parameters.totalEffectsStand(), 
                  parameters.factorLoadingsUnst(), 
                  parameters.indicatorWeightsUnst(), 
                  parameters.indicatorWeightsStand())
                .filter(Objects::nonNull)
                .forEach(matrix -> matrix.withStyle(significanceTest));

        // Each FINAL section takes three matrices for one result type: the main matrix plus its
        // Second and Third variants. Only the two path coefficient sections call expand().
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients)
                     .expand()
                     .addColumns(parameters.pathCoefficientsUnst(), parameters.pathCoefficientsUnstSecond(), parameters.pathCoefficientsUnstThird());
        // The standardized path coefficients use the same three-matrix layout as the
        // unstandardized ones above and are also expanded.
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_path_coefficients_stand)
                     .expand()
                     .addColumns(parameters.pathCoefficientsStand(), parameters.pathCoefficientsStandSecond(), parameters.pathCoefficientsStandThird());
        // From here on, sections are not expanded. The main indirect-effect matrix was styled by
        // the stream above, but the Second and Third matrices were not.
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_specific_indirect_effects)
                     .addColumns(parameters.specificIndirectEffectsUnst(), parameters.specificIndirectEffectsUnstSecond(),parameters.specificIndirectEffectsUnstThird());
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_specific_indirect_effects_stand)
                     .addColumns(parameters.specificIndirectEffectsStand(), parameters.specificIndirectEffectsStandSecond(), parameters.specificIndirectEffectsStandThird());
        // The total indirect effect matrices are not in the styling stream above, so these columns
        // are added without the significance filter being applied.
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_total_indirect_effects)
                     .addColumns(parameters.totalIndirectEffectsUnst(), parameters.totalIndirectEffectsUnstSecond(), parameters.totalIndirectEffectsUnstThird());
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_total_indirect_effects_stand)
                     .addColumns(parameters.totalIndirectEffectsStand(), parameters.totalIndirectEffectsStandSecond(), parameters.totalIndirectEffectsStandThird());
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_total_effects)
                     .addColumns(parameters.totalEffectsUnst(), parameters.totalEffectsUnstSecond(), parameters.totalEffectsUnstThird());
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_total_effects_stand)
                     .addColumns(parameters.totalEffectsStand(), parameters.totalEffectsStandSecond(), parameters.totalEffectsStandThird());
        // The factor loading matrices added here are the same objects that
        // addOuterModelSignificance later joins with the indicator weights.
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_factor_loadings)
                     .addColumns(parameters.factorLoadingsUnst(), parameters.factorLoadingsUnstSecond(), parameters.factorLoadingsUnstThird());
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_factor_loadings_standardized)
                     .addColumns(parameters.factorLoadingsStand(), parameters.factorLoadingsStandSecond(),parameters.factorLoadingsStandThird());
        // The indicator weights are the last FINAL sections. The outer-model significance step
        // reuses these matrices, appending them after the loading rows.
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_indicator_weights)
                     .addColumns(parameters.indicatorWeightsUnst(), parameters.indicatorWeightsUnstSecond(), parameters.indicatorWeightsUnstThird());
        ReportSection.section(report, ReportType.FINAL, Translation.CbsemBasicAlgorithm_indicator_weights_standardized)
                     .addColumns(parameters.indicatorWeightsStand(), parameters.indicatorWeightsStandSecond(), parameters.indicatorWeightsStandThird());
    }

    /**
     * Filters and adds model quality metrics.
     */
    private void addQualityMetrics(ReportModel report) {
        // Ten quality matrices are styled with the shared filter, and null entries are dropped
        // first so absent metrics are skipped. Only the main matrix of each metric is styled, and
        // the HTMT matrices are not included.
        Stream.of(parameters.rSquareValues(), 
                  parameters.averageVarianceExtractedValues(), 
                  parameters.compositeReliabilityValues(),
                  parameters.cronbachsAlphaValues(), 
                  parameters.factorCorrelationsValues(), 
                  parameters.factorCovariancesValues(), 
                  parameters.measurementErrorCorrelationsValues(),
                  parameters.measurementErrorCovariancesValues(), 
                  parameters.structuralErrorCorrelationsValues(), 
                  parameters.structuralErrorCovariancesValues())
                .filter(Objects::nonNull)
                .forEach(matrix -> matrix.withStyle(significanceTest));
        
        // Each QUALITY section takes the main, Second and Third matrices of one metric, in the
        // same three-column pattern as the estimate sections.
        ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_r_square)
                     .addColumns(parameters.rSquareValues(), parameters.rSquareValuesSecond(), parameters.rSquareValuesThird());
        ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_average_variance_extracted_ave)
                     .addColumns(parameters.averageVarianceExtractedValues(), parameters.averageVarianceExtractedValuesSecond(), parameters.averageVarianceExtractedValuesThird());
        ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_composite_reliability)
                     .addColumns(parameters.compositeReliabilityValues(), parameters.compositeReliabilityValuesSecond(), parameters.compositeReliabilityValuesThird());
        ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_cronbachs_alpha)
                     .addColumns(parameters.cronbachsAlphaValues(), parameters.cronbachsAlphaValuesSecond(), parameters.cronbachsAlphaValuesThird());
        // HTMT passes null for the main column. The fourth argument is true when htmtCheck is null
        // or has zero rows, for example true for an HTMT check with no rows, false when it has at
        // least one row.
        ReportSection.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt)
                     .addColumns(null, parameters.htmtSecond(), parameters.htmtThird(), 
                                 parameters.htmtCheck() == null || parameters.htmtCheck().rows() == 0);
        // The factor correlation and covariance matrices here are also the first sources that
        // addCorrelationSignificance merges for its charts.
        ReportSection.section(report, ReportType.QUALITY, Translation.CbsemBootstrapping_factor_correlations)
                     .addColumns(parameters.factorCorrelationsValues(), parameters.factorCorrelationsValuesSecond(), parameters.factorCorrelationsValuesThird());
        ReportSection.section(report, ReportType.QUALITY, Translation.CbsemBootstrapping_factor_covariances)
                     .addColumns(parameters.factorCovariancesValues(), parameters.factorCovariancesValuesSecond(), parameters.factorCovariancesValuesThird());
        // The measurement error matrices are keyed by Construct2 links. In the correlation charts
        // they are remapped onto their error terms.
        ReportSection.section(report, ReportType.QUALITY, Translation.CbsemBootstrapping_measurement_model_error_correlations)
                     .addColumns(parameters.measurementErrorCorrelationsValues(), parameters.measurementErrorCorrelationsValuesSecond(), parameters.measurementErrorCorrelationsValuesThird());
        ReportSection.section(report, ReportType.QUALITY, Translation.CbsemBootstrapping_measurement_model_error_covariances)
                     .addColumns(parameters.measurementErrorCovariancesValues(), parameters.measurementErrorCovariancesValuesSecond(), parameters.measurementErrorCovariancesValuesThird());
        // The structural error matrices are keyed by Construct3 links. Like the measurement
        // errors, they are remapped onto error terms before merging.
        ReportSection.section(report, ReportType.QUALITY, Translation.CbsemBootstrapping_structural_model_error_correlations)
                     .addColumns(parameters.structuralErrorCorrelationsValues(), parameters.structuralErrorCorrelationsValuesSecond(), parameters.structuralErrorCorrelationsValuesThird());
        ReportSection.section(report, ReportType.QUALITY, Translation.CbsemBootstrapping_structural_model_error_covariances)
                     .addColumns(parameters.structuralErrorCovariancesValues(), parameters.structuralErrorCovariancesValuesSecond(), parameters.structuralErrorCovariancesValuesThird());
    }

    /**
     * Adds p-values and t-values for the path coefficients, unstandardized and standardized.
     */
    private void addEffectSignificance(ReportModel report) {
        // The source is the styled unstandardized path coefficient table, so the estimate, t-value
        // and p-value columns come from that one table.
        addSignificanceColumns(report,
            ReportOutput.CBSEM_BOOTSTRAPPING_P_VALUES_UNST,
            ReportOutput.CBSEM_BOOTSTRAPPING_T_VALUES_UNST,
            ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES_UNST,
            ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES_UNST,
            parameters.pathCoefficientsUnst());
        // Same four chart kinds for the standardized path coefficients, under the STAND output
        // keys.
        addSignificanceColumns(report,
            ReportOutput.CBSEM_BOOTSTRAPPING_P_VALUES_STAND,
            ReportOutput.CBSEM_BOOTSTRAPPING_T_VALUES_STAND,
            ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES_STAND,
            ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES_STAND,
            parameters.pathCoefficientsStand());
    }

    /**
     * Adds significance stats for the measurement model, built from factor loadings and indicator weights.
     */
    private void addOuterModelSignificance(ReportModel report) {
        // The source is the loading rows followed by the weight rows, so both matrices
        // must be non-null here. In addEstimates, by contrast, null matrices are skipped.
        addSignificanceColumns(report,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_P_VALUES_UNST,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_T_VALUES_UNST,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES_UNST,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES_UNST,
            parameters.factorLoadingsUnst().appendRows(parameters.indicatorWeightsUnst()));
        // The standardized outer-model charts are built the same way as the unstandardized ones,
        // from the standardized loading rows followed by the standardized weight rows.
        addSignificanceColumns(report,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_P_VALUES_STAND,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_T_VALUES_STAND,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES_STAND,
            ReportOutput.CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES_STAND,
            parameters.factorLoadingsStand().appendRows(parameters.indicatorWeightsStand()));
    }

    /**
     * Adds significance for correlations/covariances (only for Complete Bootstrapping).
     * Column index 0 holds the estimates, 3 the t-values and 4 the p-values.
     */
    private void addCorrelationSignificance(ReportModel report) {
        // Any other bootstrapping method skips all eight charts.
        if (bootstrappingType == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
            // Index 0 pulls the estimates. Each call merges factor, measurement error and
            // structural error values into one Model-by-Model matrix.
            Matrix<Model, Model> correlationEstimates = buildSignificanceSeries(parameters.factorCorrelationsValues(),
                parameters.measurementErrorCorrelationsValues(), parameters.structuralErrorCorrelationsValues(), 0);
            Matrix<Model, Model> covarianceEstimates = buildSignificanceSeries(parameters.factorCovariancesValues(),
                parameters.measurementErrorCovariancesValues(), parameters.structuralErrorCovariancesValues(), 0);
            // Index 3 pulls the t-values. The same three correlation sources are read again, so
            // each matrix is copied once per index used.
            Matrix<Model, Model> correlationT = buildSignificanceSeries(parameters.factorCorrelationsValues(),
                parameters.measurementErrorCorrelationsValues(), parameters.structuralErrorCorrelationsValues(), 3);
            // Index 4 pulls the p-values, the same column that the constructor's filter predicate
            // tests.
            Matrix<Model, Model> correlationP = buildSignificanceSeries(parameters.factorCorrelationsValues(),
                parameters.measurementErrorCorrelationsValues(), parameters.structuralErrorCorrelationsValues(), 4);
            Matrix<Model, Model> covarianceT = buildSignificanceSeries(parameters.factorCovariancesValues(),
                parameters.measurementErrorCovariancesValues(), parameters.structuralErrorCovariancesValues(), 3);
            Matrix<Model, Model> covarianceP = buildSignificanceSeries(parameters.factorCovariancesValues(),
                parameters.measurementErrorCovariancesValues(), parameters.structuralErrorCovariancesValues(), 4);
           
            // The correlation charts are filed under the STAND keys and the covariance charts
            // further down under the UNST keys.
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_P_VALUES_STAND, correlationP);
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_T_VALUES_STAND, correlationT);
            // Combined charts pair the estimate matrix with one statistic matrix, so both must
            // come from the same merged row and column layout.
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_CORRELATIONS_AND_P_VALUES_STAND, correlationEstimates, correlationP);
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_CORRELATIONS_AND_T_VALUES_STAND, correlationEstimates, correlationT);
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_P_VALUES_UNST, covarianceP);
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_T_VALUES_UNST, covarianceT);
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_COVARIANCES_AND_P_VALUES_UNST, covarianceEstimates, covarianceP);
            report.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_COR_COVARIANCES_AND_T_VALUES_UNST, covarianceEstimates, covarianceT);
        }
    }

    /**
     * Adds quality values taken from the sibling results.
     */
    private void addQualityHeadlines(ReportModel report) {
        // Only the sibling FimixResults is read here, never the bootstrapping parameters. Each
        // call hands over a whole series of charts for one quality measure.
        report.addResultCharts(ReportOutput.BOOTSTRAPPING_R_SQUARE, sibling.getRSquare());
        report.addResultCharts(ReportOutput.BOOTSTRAPPING_CRONBACHS_ALPHA, sibling.getCronbachAlpha());
        report.addResultCharts(ReportOutput.BOOTSTRAPPING_COMPOSITE_RELIABILITY, sibling.getCompositeReliability());
        report.addResultCharts(ReportOutput.BOOTSTRAPPING_AVE, sibling.getAverageVarianceExtracted());
    }

    /**
     * Generates histograms for the distribution of bootstrap samples.
     */
    private void addHistograms(ReportModel report) {
        // The histograms use the per-sample matrices also shown in the samples section, not the
        // styled estimate tables.
        ReportHelper.addHistograms(report, Translation.BootstrappingAlgorithm_path_coefficients_histogram, parameters.pathCoefficients());
        ReportHelper.addHistograms(report, Translation.BootstrappingAlgorithm_total_effects_histogram, parameters.totalEffects());
        ReportHelper.addHistograms(report, Translation.BootstrappingAlgorithm_indirect_effects_histogram, parameters.specificIndirectEffects());
    }

    /**
     * Helper method to compute and add P and T values columns to the report model.
     * Generates both standalone value matrices and combined "Estimate + Value" matrices.
     */
    private static <R extends Model, C extends Model> void addSignificanceColumns(ReportModel report, 
                                                                               ReportOutput keyP,
                                                                               ReportOutput keyT, 
                                                                               ReportOutput keyPWithPE,
                                                                               ReportOutput keyTWithPE,
                                                                               Matrix<Link<R, C>, String> source) {
        // Rows of the source are links between R and C, and each copy picks one column. Index 0
        // gives the estimates, 4 the p-values and 3 the t-values, each as an R-by-C matrix.
        Matrix<R, C> estimates = TableUtils.copyTable(source, 0);
        Matrix<R, C> pValues = TableUtils.copyTable(source, 4);
        Matrix<R, C> tValues = TableUtils.copyTable(source, 3);
       
        // Four charts come from every call: p alone, t alone, then estimates with p and estimates
        // with t. Each caller therefore passes all four keys.
        report.addResultChart(keyP, pValues);
        report.addResultChart(keyT, tValues);
        report.addResultChart(keyPWithPE, estimates, pValues);
        report.addResultChart(keyTWithPE, estimates, tValues);
    }

    /**
     * Combines the factor, measurement error and structural error matrices at one column index.
     */
    private Matrix<Model, Model> buildSignificanceSeries(Matrix<Link<Construct3, Construct3>, String> factors,
                                                       Matrix<Link<Construct2, Construct2>, String> measurements,
                                                       Matrix<Link<Construct3, Construct3>, String> endogenous,
                                                       int significanceIndex) {
        // Factor values are copied directly. Measurement and structural error values are remapped
        // on both ends through getErrorTerm, so they are keyed by error terms rather than
        // constructs before the three parts are merged. A call with index 4 yields one combined
        // p-value matrix.
        return MatrixOps.merge(
            TableUtils.copyTable(factors, significanceIndex),
            TableUtils.remapTable(measurements, significanceIndex, Construct2::getErrorTerm, Construct2::getErrorTerm),
            TableUtils.remapTable(endogenous, significanceIndex, Construct3::getErrorTerm, Construct3::getErrorTerm)
        );
    }
}
