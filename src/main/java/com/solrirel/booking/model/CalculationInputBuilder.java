package com.solrirel.booking.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;

import com.solrirel.LicenseArgumentException;
import com.solrirel.license6.Construct;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.MagicIndicator;
import com.solrirel.license6.ModelError;
import com.solrirel.algorithm.ModerationGroup;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.license.client.Model;
import com.solrirel.cbsem.algorithm.EstimatorMethod;
import com.solrirel.algorithm.combine.Combiner;
import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.cbsembasic.MeanStructureStrategy;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.math.structure.matrix.BipartiteMapping;
import com.solrirel.math.structure.matrix.Chart;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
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

    private ParameterSettings settings;

    private Chart<Construct3> adjacency;
    private BipartiteMapping<Construct2, Construct3> loadings;

    private Chart<Construct3> matrixA;
    private Chart<Construct2> pointsA;
    private Chart<Construct3> matrixB;
    private Chart<Construct2> pointsB;

    private Matrix<String, Construct2> constructIndex;

    public ModelResult build() {
        this.settings = semAlgorithm.getParameterSettings();

        this.adjacency = semAlgorithm.getAdjacency();
        this.loadings = semAlgorithm.getLoadings();

        this.matrixA = semAlgorithm.getMatrixA();
        this.pointsA = semAlgorithm.getPointsA();

        this.matrixB = semAlgorithm.getMatrixB();
        this.pointsB = semAlgorithm.getPointsB();

        this.constructIndex = semAlgorithm.getConstructIndex();

        // Moderation groups are only added when per-indicator data exists, because each product
        // indicator's row is stored in constructIndex.
        if (constructIndex != null) {
            semAlgorithm.getGroups().forEach(this::addGroup);
        }

        Matrix modelMatrix;
        if (constructIndex != null) {
            modelMatrix = constructIndex.toMatrix(weighting);
        } else {
            // Asserts only run when the JVM enables them, so a null here is not stopped in normal
            // runs.
            assert semAlgorithm.getDefaultMatrix() != null;
            modelMatrix = semAlgorithm.getDefaultMatrix();
        }

        Matrix defaultMatrix;
        if (constructIndex != null) {
            // One row with one entry per constructIndex column, each reduced to a scalar under the
            // same weighting.
            defaultMatrix = new Matrix<>(1, constructIndex.getKeys());

            for (int c = 0; c < defaultMatrix.columns(); c++) {
                defaultMatrix.set(0, c, ScaleStatistics.toScalar(constructIndex.getColumn(c), weighting));
            }
        } else {
            assert semAlgorithm.getFallbackMatrix() != null;
            defaultMatrix = semAlgorithm.getFallbackMatrix();
        }

        SemMatrixBuilder matrixBuilder = new SemMatrixBuilder(adjacency, loadings, matrixA, pointsA, matrixB, pointsB, settings);

        CovarianceParameters variances = matrixBuilder.getVariances();
        InfoProvider estimator = matrixBuilder.getEstimator();
        SeriesSplitter config = matrixBuilder.buildConfig(
                implyLatentVariableCorrelations,
                implyCausalIndicatorVarianceOfOne,
                implyCausalIndicatorCorrelationsPerConstruct
        );
        ApplicationEntry entry = matrixBuilder.getEntry();


        checkCovarianceStructure(variances, estimator, config, entry, modelMatrix);

        ValueSplitter valueSplitter = null;
        Canvas canvas = null;
        if (meanStructureStrategy != MeanStructureStrategy.OFF) {
            valueSplitter = matrixBuilder.buildMeanSplitter(meanStructureStrategy);
            canvas = matrixBuilder.buildMeanCanvas(meanStructureStrategy);
            checkMeanStructure(valueSplitter, canvas, defaultMatrix.columns());
        }

        // True when any variance parameter value is exactly 1.0.
        boolean unit = Arrays.stream(variances.getParameters().getValues().toArray()).anyMatch(d -> d == 1.0d);

        ModelResult result = new ModelResult();

        result.setSettings(settings);

        result.setAdjacency(adjacency);
        result.setLoadings(loadings);

        result.setMatrixA(matrixA);
        result.setPointsA(pointsA);
        result.setMatrixB(matrixB);
        result.setPointsB(pointsB);
        result.setInfo(semAlgorithm.getDataFlag());

        result.setWeighting(weighting);
        result.setEstimator(EstimatorMethod.ML);
        result.setMeanStructure(meanStructureStrategy != null && meanStructureStrategy != MeanStructureStrategy.OFF);

        result.setConstructIndex(constructIndex);
        result.setModelMatrix(modelMatrix);
        result.setDefaultMatrix(defaultMatrix);

        result.setMeanSplitter(valueSplitter);
        result.setMeanCanvas(canvas);

        result.setVariances(variances);

        result.setInfoProvider(estimator);
        result.setConfig(config);
        result.setEntry(entry);

        result.setUnitEigen(unit);

        try {
            // The log-determinant of the implied covariance is only defined for a positive
            // definite matrix. The library exception is turned into a model error.
            result.setLogDeterminant(Math.log(result.getCovariance().determinant()));
            result.setDegreesOfFreedom(modelMatrix.getDimension());
        } catch (NonPositiveDefiniteMatrixException e) {
            ModelError.CBSEM_NON_POSITIVE_DEFINITE_MATRIX.throwError();
        }

        // These replace the matrixA and pointsA set earlier, so this must stay after those
        // setters.
        result.setMatrixA(matrixBuilder.getMatrixA());
        result.setPointsA(matrixBuilder.getPointsA());

        // Flattening reads from the result, so it must run after every setter above.
        result.setNodes(ValueAggregator.flattenNodes(result));
        result.setGroups(ValueAggregator.flattenGroups(result));

        return result;
    }

    private void addGroup(ModerationGroup group) {
        IndicatorApproach genericIndicatorApproach = group.getScaleInformation().getGenericIndicatorApproach();
        Construct3 primaryConstruct = group.getPrimary();
        // Only the first secondary construct takes part in the interaction.
        Construct3 secondaryConstruct = group.getSecondaries().get(0);

        List<Construct2> primaryOfPrimary = loadings.getPrimaryItems(primaryConstruct);
        List<Construct2> secondaryOfPrimary = loadings.getSecondaryItems(primaryConstruct);
        List<Construct2> primaryOfSecondary = loadings.getPrimaryItems(secondaryConstruct);
        List<Construct2> secondaryOfSecondary = loadings.getSecondaryItems(secondaryConstruct);

        boolean reflectiveModerator;
        List<Construct2> sources;
        List<Construct2> targets;
        // Both constructs must be measured the same way: either all their indicators are secondary
        // items (reflective) or all are primary items. Any mix, or a construct with no indicators,
        // is rejected.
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
            // The throw ensures sources and targets are definitely assigned on every path that
            // continues.
            throw new IllegalArgumentException("Mixed models not allowed");
        }

        // The last flag is the negation of reflectiveModerator, so it is true only for the
        // primary-indicator case.
        Construct interaction = Construct.of(Combiner.combine(primaryConstruct, secondaryConstruct), group, true, !reflectiveModerator);
        // addNode returns a new chart, so the field must be reassigned before the order is put on
        // it.
        adjacency = adjacency.addNode(interaction);
        adjacency.put(interaction, group.getOrder());

        matrixA = matrixA.addNode(interaction);
        matrixB = matrixB.addNode(interaction);

        loadings = loadings.withConstruct(interaction);

        Construct2 source = findConnected(primaryConstruct, sources, settings);
        Construct2 target = findConnected(secondaryConstruct, targets, settings);

        // This combined list is used only by ORTHOGONALIZATION, as the set to project onto.
        List<Construct2> all = Stream.concat(sources.stream(), targets.stream()).collect(Collectors.toList());

        // One product indicator is created per source and target pair. For example, 3 source and 2
        // target indicators give 6 product indicators.
        for (Construct2 o1 : sources) {
            for (Construct2 o2 : targets) {
                Matrix<String, Construct2> matrix = buildApproach(o1, o2, all, genericIndicatorApproach);
                double[] row = matrix.getColumn(0);

                double mean = ScaleStatistics.mean(row, weighting);
                double variance = ScaleStatistics.variance(row, weighting);

                MagicIndicator productIndicator = MagicIndicator.ofPair(o1, o2,
                        new ScaleInformation(Construct.fromMatrices(List.of(primaryConstruct, secondaryConstruct)), mean, variance), reflectiveModerator);
                // put returns a new index, which holds the product row so that toMatrix in build
                // includes it.
                constructIndex = constructIndex.put(productIndicator, row);

                loadings = loadings.withLoading(productIndicator);
                // For a reflective interaction, loadings are free except the one fixed to 1 below,
                // which sets the scale. Otherwise every loading is fixed.
                if (reflectiveModerator) {
                    loadings.putFreeLoading(productIndicator, interaction);
                } else {
                    loadings.putFixedLoading(productIndicator, interaction);
                }

                pointsA = pointsA.addNode(productIndicator);
                pointsB = pointsB.addNode(productIndicator);

                // Fix the loading of the product of the two reference indicators to one
                if (reflectiveModerator && o1 == source && o2 == target) {
                    settings.getOrCreateConnectionSetting(interaction.getId(), productIndicator.getId(),
                            ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV).setConstraint(ConfigValue.ofNumber(1d));
                }
            }
        }

        // The primary construct's order is set again after the interaction node has been put with
        // the same order.
        adjacency.put(group.getPrimary(), group.getOrder());
    }

    private Matrix<String, Construct2> buildApproach(
            Construct2 o1,
            Construct2 o2,
            List<Construct2> all,
            IndicatorApproach approach
    ) {
        Matrix first = constructIndex.get(o1);
        Matrix second = constructIndex.get(o2);

        return switch (approach) {
            case PRODUCT_INDICATORS -> first.multiply(second, weighting);
            case MEAN_CENTERING -> first.centered(true, false, false, weighting).multiply(second.centered(true, false, false, weighting), weighting);
            // The centered product is centered once more.
            case DOUBLE_MEAN_CENTERING ->
                    first.centered(true, false, false, weighting).multiply(second.centered(true, false, false, weighting), weighting).centered(true, false, false, weighting);
            // The plain product is replaced by its part left after projecting it onto all source
            // and target indicators.
            case ORTHOGONALIZATION -> {
                Matrix product = first.multiply(second, weighting);
                Matrix subset = constructIndex.subset(all);
                yield MatrixOps.orthogonalize(product, subset, MatrixOps.projection(product, subset, true), true);
            }
            // Any approach not listed is rejected rather than silently skipped.
            default -> throw new LicenseArgumentException();
        };
    }

    /**
     * Returns the first indicator by caption whose loading on the construct has a fixed value,
     * or else the first indicator by caption.
     */
    private static Construct2 findConnected(Construct3 source, List<Construct2> candidates, ParameterSettings parameterSettings) {
        // Sorting by caption makes the reference choice the same on every run, whatever the list
        // order. A constraint is looked up in both id directions. The result is null only when
        // candidates is empty, which the mixed or empty check in addGroup rules out.
        return candidates.stream()
                .sorted(Comparator.comparing(Model::getCaption))
                .filter(d -> {
                    boolean r1 = parameterSettings.findConnectionSetting(
                                    d.getId(), source.getId(), ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV)
                            .map(ParameterSettings.Setting::getConstraint)
                            .map(ConfigValue::hasNumber)
                            .orElse(false);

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

    // The mean structure is not identified with more parameters than observed means
    private void checkMeanStructure(ValueSplitter meanSplitter, Canvas canvas, int columnCount) {
        // Example: with 4 observed columns, 3 mean-splitter groups plus 2 canvas groups give 5
        // parameters, which fails.
        if (meanSplitter.buildInfiniteGroups().size() + canvas.getGroups().size() > columnCount) {
            ModelError.CBSEM_MEAN_STRUCTURE_NOT_IDENTIFIED.throwError();
        }
    }

    // The covariance structure is not identified with more parameters than distinct covariances
    private void checkCovarianceStructure(CovarianceParameters variances, InfoProvider estimator, SeriesSplitter config, ApplicationEntry entry, Matrix<Construct2, Construct2> covariance) {
        // Every parameter group counts toward the total. With 6 covariance columns there are 6 * 7
        // / 2 = 21 distinct variances and covariances, so 22 or more parameters fail.
        int parameterCount = estimator.getItems().size() + config.buildInfiniteGroups().size() + entry.getItems().size() + variances.getItems().size();

        int columns = covariance.columns();
        if (parameterCount > (columns * (columns + 1)) / 2) {
            ModelError.CBSEM_COVARIANCE_STRUCTURE_NOT_IDENTIFIED.throwError();
        }
    }

    @Getter
    @ToString
    public static class FreeParameter {

        private int index;
        private MatrixType targetMatrix;
        private List<MatrixPoint> matrixPoints = new ArrayList<>();

        public FreeParameter(int index, MatrixType targetMatrix, List<MatrixPoint> matrixPoints) {
            this.index = index;
            this.targetMatrix = targetMatrix;
            // The points are copied, so later changes to the caller's list do not reach this
            // parameter.
            this.matrixPoints.addAll(matrixPoints);
        }

    }

    public enum MatrixType {
        LAMBDA, BETA, PSI, THETA, NU, ALPHA
    }

}
