/*
 * Turns a SemAlgorithm's model and data into a CBSEM CalculationInput. Before that, it extends the
 * model with one interaction construct and its product indicators for each moderation group.
 * build() copies the algorithm's matrices and settings into fields and lets addGroup replace or
 * change them group by group. Only then does it derive the sample covariance and means, so the
 * product indicators appear in both. ClassAnchor2 turns the extended structure into the parameter
 * matrices, whose free-parameter counts are checked against the data before the result is filled
 * in. Groups are processed only when raw data is present; otherwise the algorithm's given matrices
 * are used unchanged.
 */
package com.solrirel.booking.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;

import com.solrirel.LicenseArgumentException;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.MagicConstruct;
import com.solrirel.license6.MagicIndicator;
import com.solrirel.license6.Sources;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.license.client.Model;
import com.solrirel.cbsem.algorithm.EstimatorMethod;
import com.solrirel.license6.client.base.booking.model.ClassAnchor2;
import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.cbsembasic.MeanStructureStrategy;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

/**
 * Builds the CBSEM calculation input from the model, adding product indicators
 * for moderation groups.
 */
@RequiredArgsConstructor
public final class CalculationInputBuilder {

    private final SemAlgorithm semAlgorithm;
    private final Weighting weighting;
    private final MeanStructureStrategy meanStructureStrategy;
    private final boolean implyLatentVariableCorrelations;
    private final boolean implyCausalIndicatorVarianceOfOne;
    private final boolean implyCausalIndicatorCorrelationsPerConstruct;

    /**
     * Shared with addGroup, which adds constraints to it: fixed reference loadings or weights, and
     * zero disturbance variances for interaction terms formed by their indicators.
     */
    private ParameterSettings settings;

    /**
     * These model matrices start as the algorithm's own. addGroup replaces them with extended
     * ones, since addNode, withConstruct and withLoading return new matrices that must be stored
     * back.
     */
    private AdjacencyMatrix<Construct3> adjacency;
    private LoadingMatrix<Construct2, Construct3> loadings;

    private AdjacencyMatrix<Construct3> matrixA;
    private AdjacencyMatrix<Construct2> pointsA;
    private AdjacencyMatrix<Construct3> matrixB;
    private AdjacencyMatrix<Construct2> pointsB;

    /**
     * Observed data, one row per case and one column per indicator. When null, no groups are
     * added, and the sample size comes from getRowCount instead.
     */
    private Matrix<String, Construct2> constructIndex;

    public CalculationInput build() {
        this.settings = semAlgorithm.getParameterSettings();

        this.adjacency = semAlgorithm.getAdjacency();
        this.loadings = semAlgorithm.getLoadings();

        this.matrixA = semAlgorithm.getMatrixA();
        this.pointsA = semAlgorithm.getPointsA();

        this.matrixB = semAlgorithm.getMatrixB();
        this.pointsB = semAlgorithm.getPointsB();

        this.constructIndex = semAlgorithm.getConstructIndex();

        if (constructIndex != null) {
            // Must run before the covariance, the means and ClassAnchor2 are built, since it adds
            // the interaction constructs and product indicator columns they all use.
            semAlgorithm.getGroups().forEach(this::addGroup);
        }

        Matrix modelMatrix;
        if (constructIndex != null) {
            modelMatrix = constructIndex.covarianceMatrix(weighting);
        } else {
            // The assert only runs with assertions enabled; otherwise a missing matrix passes on
            // as null.
            assert semAlgorithm.getDefaultMatrix() != null;
            modelMatrix = semAlgorithm.getDefaultMatrix();
        }

        Matrix defaultMatrix;
        if (constructIndex != null) {
            // One row of weighted column means, keyed like the data's columns, product indicators
            // included.
            defaultMatrix = new Matrix<>(1, constructIndex.getColumnKeys());

            for (int c = 0; c < defaultMatrix.columns(); c++) {
                defaultMatrix.set(0, c, ScaleStatistics.mean(constructIndex.getColumn(c), weighting));
            }
        } else {
            assert semAlgorithm.getFallbackMatrix() != null;
            defaultMatrix = semAlgorithm.getFallbackMatrix();
        }

        // Gets the fields as extended by addGroup, not the algorithm's originals.
        ClassAnchor2 matrixBuilder = new ClassAnchor2(adjacency, loadings, matrixA, pointsA, matrixB, pointsB, settings);

        BetaMatrix variances = matrixBuilder.buildConstructMatrices();
        InfoProvider estimator = matrixBuilder.buildLoadingMatrices();
        SeriesSplitter config = matrixBuilder.buildCorrelationMatrices(
                implyLatentVariableCorrelations,
                implyCausalIndicatorVarianceOfOne,
                implyCausalIndicatorCorrelationsPerConstruct
        );
        ApplicationEntry entry = matrixBuilder.buildPointMatrices();


        // Stops with a model error before any mean or result work when there are more free
        // parameters than the covariance matrix can identify.
        checkCovarianceStructure(variances, estimator, config, entry, modelMatrix);

        ValueSplitter valueSplitter = null;
        Canvas canvas = null;
        if (meanStructureStrategy != MeanStructureStrategy.OFF) {
            valueSplitter = matrixBuilder.buildMeanMatrices(meanStructureStrategy);
            canvas = matrixBuilder.buildPointMeanMatrices(meanStructureStrategy);
            // The limit is the number of indicator columns in the means, one observed mean each.
            checkMeanStructure(valueSplitter, canvas, defaultMatrix.columns());
        }

        CalculationInput result = new CalculationInput();

        result.setParameterSettings(settings);

        result.setLvToLvModel(adjacency);
        result.setMvToLvModel(loadings);
        // The indicators a construct points to (reflective: they have an error term and an
        // intercept) and the others (causal indicators and indicators of no construct), both in the
        // indicators' order, which the rows of the causal indicators' table follow.
        Set<Construct2> reflective = new LinkedHashSet<>();
        for (int i = 0; i < loadings.rows(); i++) {
            for (int j = 0; j < loadings.columns(); j++) {
                // Only a positive loading marks an indicator as reflective. An indicator with only
                // negative or zero entries, such as a causal indicator with -1 in one column,
                // lands in the other set.
                if (loadings.get(i, j) > 0) {
                    reflective.add(loadings.getRowKey(i));
                }
            }
        }
        result.setMvsWithIncomingConnection(reflective);
        result.setMvsWithoutIncomingConnection(loadings.getRowKeys().stream().filter(indicator -> !reflective.contains(indicator))
                .collect(Collectors.toCollection(LinkedHashSet::new)));

        result.setLvCorrelations(matrixA);
        result.setMvCorrelations(pointsA);
        result.setLvErrorTermCorrelations(matrixB);
        result.setMvErrorTermCorrelations(pointsB);
        result.setSem(true);

        result.setPolicy(weighting);
        result.setEstimatorMethod(EstimatorMethod.ML);
        result.setEstimateMeanStructure(meanStructureStrategy != null && meanStructureStrategy != MeanStructureStrategy.OFF);

        result.setMvScores(constructIndex);
        result.setSampleCovariance(modelMatrix);
        result.setMeans(defaultMatrix);
        result.setSampleSize(constructIndex != null ? constructIndex.rows() : semAlgorithm.getRowCount());

        result.setAlpha(valueSplitter);
        result.setNu(canvas);

        result.setBeta(variances);

        result.setLambda(estimator);
        result.setPsi(config);
        result.setTheta(entry);

        try {
            // The log determinant and inverse of the sample covariance are computed once here. A
            // matrix that is not positive definite is reported as a model error.
            result.setSampleLogDeterminant(Math.log(result.getSampleCovariance().determinant()));
            result.setSigmaEmpInv(result.getSampleCovariance().inverse());
        } catch (NonPositiveDefiniteMatrixException e) {
            ModelError.CBSEM_NON_POSITIVE_DEFINITE_MATRIX.throwError();
        }

        // Runs last, as it reads the parameter matrices and settings already stored in result.
        result.setFreeParameters(ValueAggregator.flattenNodes(result));
        result.setFixedParameters(ValueAggregator.flattenGroups(result));

        return result;
    }

    /**
     * Adds one moderation group: an interaction construct pointing at the group's target, plus one
     * product indicator for each pair of indicators from the two constructs, so 2 and 3 indicators
     * give 6. Both constructs must be measured the same way. All reflective gives a reflective
     * interaction; all forming gives an interaction formed by its products.
     */
    private void addGroup(Group2 group) {
        IndicatorApproach genericIndicatorApproach = group.getConnection().getGenericIndicatorApproach();
        Construct3 primaryConstruct = group.getSource();
        Construct3 secondaryConstruct = group.getSources().get(0);

        List<Construct2> primaryOfPrimary = itemsOf(primaryConstruct, -1);
        List<Construct2> secondaryOfPrimary = itemsOf(primaryConstruct, 1);
        List<Construct2> primaryOfSecondary = itemsOf(secondaryConstruct, -1);
        List<Construct2> secondaryOfSecondary = itemsOf(secondaryConstruct, 1);

        boolean reflectiveModerator;
        List<Construct2> sources;
        List<Construct2> targets;
        // Example: if both constructs have only positive loadings, the first branch is taken. One
        // reflective and one forming construct, or a construct with both kinds or neither, is an
        // error.
        if (primaryOfPrimary.isEmpty() && primaryOfSecondary.isEmpty() && !secondaryOfPrimary.isEmpty() && !secondaryOfSecondary.isEmpty()) {
            reflectiveModerator = true;
            sources = secondaryOfPrimary;
            targets = secondaryOfSecondary;
        } else if (!primaryOfPrimary.isEmpty() && !primaryOfSecondary.isEmpty() && secondaryOfPrimary.isEmpty() && secondaryOfSecondary.isEmpty()) {
            reflectiveModerator = false;
            sources = primaryOfPrimary;
            targets = primaryOfSecondary;
        } else {
            ModelError.CBSEM_MIXED_AND_EMPTY_CONSTRUCTS_NOT_ALLOWED_IN_MODERATION.throwError();
            // This throw lets the compiler see that sources and targets are assigned on every path
            // that continues.
            throw new IllegalArgumentException("Mixed models not allowed");
        }

        MagicConstruct interaction = MagicConstruct.create(Sources.combine(primaryConstruct, secondaryConstruct), group, true, !reflectiveModerator);
        // addNode returns a new matrix, so the edge goes on the stored result, after the node
        // exists.
        adjacency = adjacency.addNode(interaction);
        adjacency.addEdge(interaction, group.getTarget());

        matrixA = matrixA.addNode(interaction);
        matrixB = matrixB.addNode(interaction);

        loadings = loadings.withConstruct(interaction);

        // Reference indicators whose product gets the fixed loading or weight below. They must be
        // looked up before the loop adds the new constraint.
        Construct2 source = findConnected(primaryConstruct, sources, settings);
        Construct2 target = findConnected(secondaryConstruct, targets, settings);

        // All indicators of both constructs, used as regressors for orthogonalization.
        List<Construct2> all = Stream.concat(sources.stream(), targets.stream()).collect(Collectors.toList());

        for (Construct2 sourceIndicator : sources) {
            for (Construct2 targetIndicator : targets) {
                Matrix<String, Construct2> matrix = buildApproach(sourceIndicator, targetIndicator, all, genericIndicatorApproach);
                // Only the first column of the built matrix is used as the product's values.
                double[] row = matrix.getColumn(0);

                double mean = ScaleStatistics.mean(row, weighting);
                // Variance is the square of the weighted standard deviation, e.g. 0.5 gives 0.25.
                double variance = Math.pow(ScaleStatistics.standardDeviation(row, weighting), 2);

                MagicIndicator productIndicator = MagicIndicator.ofPair(sourceIndicator, targetIndicator,
                        new ScaleInformation(MagicConstruct.commonScaleType(List.of(primaryConstruct, secondaryConstruct)), mean, variance), reflectiveModerator);
                // Appended to the data so the covariance and means include the product. Later
                // pairs still read only the original indicator columns.
                constructIndex = withColumn(constructIndex, productIndicator, row);

                loadings = loadings.withLoading(productIndicator);
                // For a reflective interaction, loadings are free except the one fixed to 1 below,
                // which sets the scale. Otherwise the products are the term's causal indicators,
                // their weights free except the one fixed to 1 below.
                if (reflectiveModerator) {
                    loadings.selectByMask(productIndicator, interaction);
                } else {
                    loadings.markOutgoing(productIndicator, interaction);
                }

                pointsA = pointsA.addNode(productIndicator);
                pointsB = pointsB.addNode(productIndicator);

                // Fix the loading (for causal indicators: the weight, looked up from the indicator
                // to the construct) of the product of the two reference indicators to one
                if (sourceIndicator == source && targetIndicator == target) {
                    // The key's direction follows the loading's: construct to indicator when
                    // reflective. findConnected looks up both directions.
                    settings.getOrCreateConnectionSetting(reflectiveModerator ? interaction.getId() : productIndicator.getId(),
                            reflectiveModerator ? productIndicator.getId() : interaction.getId(),
                            ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV).setConstraint(ConfigValue.ofNumber(1d));
                }
            }
        }

        // A term formed by its product indicators alone has no disturbance of its own
        if (!reflectiveModerator) {
            settings.getOrCreateNodeSetting(interaction.getId()).setErrorTermVariance(ConfigValue.ofNumber(0d));
        }

        // The group's source construct also gets a direct path to the target, alongside the
        // interaction's.
        adjacency.addEdge(group.getSource(), group.getTarget());
    }

    /**
     * Builds one product indicator's values from the two indicators' data columns, by the chosen
     * approach.
     */
    private Matrix<String, Construct2> buildApproach(
            Construct2 sourceIndicator,
            Construct2 targetIndicator,
            List<Construct2> all,
            IndicatorApproach approach
    ) {
        Matrix first = constructIndex.columnVector(sourceIndicator);
        Matrix second = constructIndex.columnVector(targetIndicator);

        return switch (approach) {
            case PRODUCT_INDICATORS -> first.multiplyElements(second);
            // Each column goes through standardized(true, false, false, weighting) before
            // multiplying. The double variant applies the same step to the product as well.
            case MEAN_CENTERING -> first.standardized(true, false, false, weighting).multiplyElements(second.standardized(true, false, false, weighting));
            case DOUBLE_MEAN_CENTERING ->
                    first.standardized(true, false, false, weighting).multiplyElements(second.standardized(true, false, false, weighting)).standardized(true, false, false, weighting);
            case ORTHOGONALIZATION -> {
                Matrix product = first.multiplyElements(second);
                // Data columns of every indicator of both constructs, found by columnIndex.
                Matrix subset = constructIndex.selectColumns(all.stream().mapToInt(constructIndex::columnIndex).toArray());
                yield residualOf(product, subset);
            }
            // Any approach not listed above is rejected.
            default -> throw new LicenseArgumentException();
        };
    }

    /**
     * Returns the first indicator by caption whose loading on the construct has a fixed value,
     * or else the first indicator by caption.
     */
    private static Construct2 findConnected(Construct3 source, List<Construct2> candidates, ParameterSettings parameterSettings) {
        // Example: with captions x2 and x1 and only x2 fixed, the result is x2; with neither
        // fixed, it is x1. An empty candidate list gives null.
        return candidates.stream()
                .sorted(Comparator.comparing(Model::getCaption))
                .filter(d -> {
                    // Indicator-to-construct key, as written for the weights of formed
                    // interactions.
                    boolean r1 = parameterSettings.findConnectionSetting(
                                    d.getId(), source.getId(), ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV)
                            .map(ParameterSettings.Setting::getConstraint)
                            .map(ConfigValue::hasNumber)
                            .orElse(false);

                    // Construct-to-indicator key, as written for reflective loadings.
                    boolean r2 = parameterSettings.findConnectionSetting(
                                    source.getId(), d.getId(), ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV)
                            .map(ParameterSettings.Setting::getConstraint)
                            .map(ConfigValue::hasNumber)
                            .orElse(false);

                    return r1 || r2;
                })
                .findFirst()
                .orElseGet(() -> candidates.stream()
                        .sorted(Comparator.comparing(Model::getCaption))
                        .findFirst()
                        .orElse(null));
    }

    /** The indicators linked to the construct with the given sign: 1 reflective, -1 forming it. */
    private List<Construct2> itemsOf(Construct3 construct, int sign) {
        // Example: loadings 0.7, -1 and 0 in the column give the first row for sign 1 and the
        // second for -1; the zero row belongs to neither.
        int column = loadings.columnIndex(construct);
        List<Construct2> items = new ArrayList<>();
        for (int i = 0; i < loadings.rows(); i++)
            if (Math.signum(loadings.get(i, column)) == sign)
                items.add(loadings.getRowKey(i));
        return items;
    }

    /** The data with one more indicator column. */
    private static Matrix<String, Construct2> withColumn(Matrix<String, Construct2> data, Construct2 indicator, double[] column) {
        List<Construct2> columns = new ArrayList<>(data.getColumnKeys());
        columns.add(indicator);
        // The new values go after all existing ones in the flat array, matching the column's place
        // as the last key. The column must hold one value per row.
        double[] values = Arrays.copyOf(data.values(), data.values().length + column.length);
        System.arraycopy(column, 0, values, data.values().length, column.length);
        return new Matrix<>(data.getRowKeys(), columns, values);
    }

    /** What is left of the column after its least-squares projection onto the columns of the subset (with an intercept). */
    private static Matrix<String, Construct2> residualOf(Matrix<String, Construct2> product, Matrix<String, Construct2> subset) {
        int n = subset.rows(), k = subset.columns();
        // Design matrix with a leading column of ones as the intercept, e.g. 100 cases and 5
        // indicators give 100 by 6.
        double[][] x = new double[n][k + 1];
        for (int i = 0; i < n; i++) {
            x[i][0] = 1;
            for (int j = 0; j < k; j++)
                x[i][j + 1] = subset.get(i, j);
        }
        org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression regression =
                new org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression();
        // The intercept is already in x, so the regression must not add a second column of ones.
        regression.setNoIntercept(true);
        regression.newSampleData(product.getColumn(0), x);
        // The copy keeps the product's row and column keys; only its values are replaced.
        Matrix<String, Construct2> residuals = product.copy();
        residuals.setColumn(0, regression.estimateResiduals());
        return residuals;
    }

    // The mean structure is not identified with more parameters than observed means
    private void checkMeanStructure(ValueSplitter meanSplitter, Canvas canvas, int columnCount) {
        // Example: 8 indicator columns allow 8 free mean parameters, so 5 in alpha plus 4 in nu
        // give 9 and fail.
        if (meanSplitter.buildInfiniteGroups().size() + canvas.buildInfiniteGroups().size() > columnCount) {
            ModelError.CBSEM_MEAN_STRUCTURE_NOT_IDENTIFIED.throwError();
        }
    }

    // The covariance structure is not identified with more parameters than distinct covariances
    private void checkCovarianceStructure(BetaMatrix variances, InfoProvider estimator, SeriesSplitter config, ApplicationEntry entry, Matrix<Construct2, Construct2> covariance) {
        int parameterCount = estimator.buildInfiniteGroups().size() + config.buildInfiniteGroups().size() + entry.buildInfiniteGroups().size() + variances.buildInfiniteGroups().size();

        int columns = covariance.columns();
        // Example: 6 columns give 6*7/2 = 21 distinct variances and covariances, so 22 free
        // parameters fail.
        if (parameterCount > (columns * (columns + 1)) / 2) {
            ModelError.CBSEM_COVARIANCE_STRUCTURE_NOT_IDENTIFIED.throwError();
        }
    }

    /**
     * One free parameter: its index, its target matrix and the points it occupies there. The
     * constructor copies the given points into its own list, so later changes to the argument list
     * don't reach it.
     */
    @Getter
    @ToString
    public static class FreeParameter {

        private int index;
        private MatrixType targetMatrix;
        private List<MatrixPoint> matrixPoints = new ArrayList<>();

        public FreeParameter(int index, MatrixType targetMatrix, List<MatrixPoint> matrixPoints) {
            this.index = index;
            this.targetMatrix = targetMatrix;
            this.matrixPoints.addAll(matrixPoints);
        }

    }

    /**
     * Names the six parameter matrices, matching the lambda, beta, psi, theta, nu and alpha
     * setters on CalculationInput.
     */
    public enum MatrixType {
        LAMBDA, BETA, PSI, THETA, NU, ALPHA
    }

}
