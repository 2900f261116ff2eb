/*
 * Builds the report for a bootstrapped multiple regression run from the dataset, the bootstrap
 * results and the settings held by the base report, plus a separate provider of covariance,
 * correlation and R square values. The constructor hands the algorithm type, weighting, dataset,
 * results and model settings to the base class and keeps the provider. fillOutput then runs six
 * private steps that each add sections or result charts to one shared ReportModel, reading the
 * fields parameters, data, settings and context, which are not declared here. The confidence
 * interval step restyles the value matrices before adding them. The last step builds a one-row
 * matrix whose column positions decide which chart output gets which R square value.
 */
package com.solrirel.integrity8;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.diagnostics.Dataset;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

final class MultipleRegressionBootstrapReporter extends AbstractReport<Dataset, FimixResults> {
    /**
     * Source of the covariance and correlation matrices and the R square pair. Only
     * addDescriptiveResults and addCbsemBootstrapResults read it; the bootstrap parameters are not
     * used for these values.
     */
    private AppEntry matrixProvider;

    public MultipleRegressionBootstrapReporter(
            Weighting weighting,
            Dataset dataset,
            FimixResults output,
            ModelFileSettings modelSettings,
            AppEntry matrixProvider
    ) {
        super(AlgorithmType.MULTIPLE_REGRESSION_BOOTSTRAPPING, weighting, dataset, output, modelSettings);
        this.matrixProvider = matrixProvider;
    }

    @Override
    protected void fillOutput(ReportModel model) {
        addDescriptiveResults(model);
        addCoefficientResults(model);
        addConfidenceIntervalResults(model);
        addQualityMeasures(model);
        addHistograms(model);
        addCbsemBootstrapResults(model);
    }

    private void addCoefficientResults(ReportModel model) {
        final ReportSection builder = ReportSection.section(model, ReportType.ALGORITHM, Translation.Report_samples);
        // Per-sample coefficient, standardized coefficient and VIF tables are added only when the
        // results-per-sample setting is on. Otherwise the section gets just an info note and no
        // fields.
        if (settings.getMultipleRegressionBootstrappingAlgorithmSettings().isResultsPerSample()) {
            builder.addField(Translation.MultipleRegressionAlgorithm_unstandardized_coefficients, parameters.unstandardizedCoefficients());
            builder.addField(Translation.MultipleRegressionAlgorithm_standardized_coefficients, parameters.standardizedCoefficients());
            builder.addField(Translation.MultipleRegressionAlgorithm_vif, parameters.vif());
        } else {
            builder.addNote(Translation.common_info);
        }
    }

    private void addConfidenceIntervalResults(ReportModel model) {
        // The threshold comes from the general bootstrapping settings, not the regression-specific
        // ones. The second argument is a predicate that matches only the value 4.
        final SignificanceFilter filter = new SignificanceFilter(settings.getBootstrappingAlgorithmSettings().getSignificanceLevel(), integer -> integer == 4);
        // Apply the significance filter to whichever coefficient matrices are present
        Stream.of(parameters.unstandardizedValue(), parameters.standardizedValue()).filter(Objects::nonNull).forEach(matrix -> matrix.withStyle(filter));

        // Columns go in value, lower bound, upper bound order. Only this unstandardized section is
        // expanded; the standardized one below is not.
        ReportSection.section(model, ReportType.FINAL, Translation.MultipleRegressionAlgorithm_unstandardized_coefficients)
                .expand()
                .addColumns(parameters.unstandardizedValue(), parameters.unstandardizedLower(), parameters.unstandardizedUpper());

        ReportSection.section(model, ReportType.FINAL, Translation.MultipleRegressionAlgorithm_standardized_coefficients)
                .addColumns(parameters.standardizedValue(), parameters.standardizedLower(), parameters.standardizedUpper());
    }

    private void addQualityMeasures(ReportModel model) {
        // Each quality measure (R square, adjusted R square, VIF) gets its own section with the
        // same value, lower, upper column triple as the coefficient sections.
        ReportSection.section(model, ReportType.QUALITY, Translation.ReportCommons_r_square)
                .addColumns(parameters.rSquareValue(), parameters.rSquareLower(), parameters.rSquareUpper());
        ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_r_square_adjusted)
                .addColumns(parameters.adjustedRSquareValue(), parameters.adjustedRSquareLower(), parameters.adjustedRSquareUpper());
        ReportSection.section(model, ReportType.QUALITY, Translation.MultipleRegressionAlgorithm_vif)
                .addColumns(parameters.vifValue(), parameters.vifLower(), parameters.vifUpper());
    }

    private void addDescriptiveResults(ReportModel model) {
        // The raw data table and its column descriptives both come from the same table; the
        // descriptives also use the report context.
        ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_data)
                .addItem(data.getDataTable());

        ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_Descriptives)
                .addItem(ReportHelper.describeColumns(data.getDataTable(), context));

        // Both matrices come from the provider rather than from the bootstrap parameters, so they
        // describe the input data, not the resamples.
        ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.ReportCommons_covariancances_correlations)
                .addField(Translation.ReportCommons_covariances, matrixProvider.covariancesMatrix())
                .addField(Translation.ReportCommons_correlations, matrixProvider.correlationsMatrix());
    }

    private void addHistograms(ReportModel model) {
        // Histograms are drawn from the per-sample coefficient tables, the same ones listed in the
        // samples section.
        ReportHelper.addHistograms(model, Translation.MultipleRegressionBootstrappingAlgorithm_unstandardized_coefficients_histogram,
                parameters.unstandardizedCoefficients());
        ReportHelper.addHistograms(model, Translation.MultipleRegressionBootstrappingAlgorithm_standardized_coefficients_histogram,
                parameters.standardizedCoefficients());
    }

    private void addCbsemBootstrapResults(ReportModel model) {
        // One row, the dependent variable, with R square then adjusted R square in its columns.
        // The column indices used below depend on this order.
        Matrix<Construct2, String> matrix = new Matrix<>(
                List.of(data.getDependentVariable()),
                List.of(
                        Translation.ReportCommons_r_square.translation(),
                        Translation.PlsAlgorithm_r_square_adjusted.translation()
                )
        );

        // The values come from the provider. For example, a dependent variable with R square 0.42
        // and adjusted 0.40 gives row 0 as [0.42, 0.40].
        matrix.set(0, 0, matrixProvider.rSquareValue());
        matrix.set(0, 1, matrixProvider.adjustedRSquareValue());

        // Each column goes out as a single value. Column 0 must stay R square and column 1
        // adjusted R square, or the two outputs swap.
        model.addResultCharts(ReportOutput.REGRESSION_R_SQUARE, matrix.selectColumns(new int[] { 0 }));
        model.addResultCharts(ReportOutput.REGRESSION_R_SQUARE_ADJUSTED, matrix.selectColumns(new int[] { 1 }));

        // Unstandardized p and t values go out once on their own and once paired with the path
        // coefficients, giving four charts.
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_P_VALUES_UNST, parameters.unstandardizedPValues());
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_T_VALUES_UNST, parameters.unstandardizedTValues());
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES_UNST,
                parameters.unstandardizedPathCoefficients(),
                parameters.unstandardizedPValues()
        );
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES_UNST,
                parameters.unstandardizedPathCoefficients(),
                parameters.unstandardizedTValues()
        );

        // The standardized block repeats the unstandardized pattern with the standardized p
        // values, t values and path coefficients.
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_P_VALUES_STAND, parameters.standardizedPValues());
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_T_VALUES_STAND, parameters.standardizedTValues());
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES_STAND,
                parameters.standardizedPathCoefficients(),
                parameters.standardizedPValues()
        );
        model.addResultChart(ReportOutput.CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES_STAND,
                parameters.standardizedPathCoefficients(),
                parameters.standardizedTValues()
        );
    }
}
