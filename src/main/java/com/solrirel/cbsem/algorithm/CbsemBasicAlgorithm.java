package com.solrirel.cbsem.algorithm;

import java.util.List;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmException;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.booking.model.CalculationInputBuilder;
import com.solrirel.algorithm.sem.cbsem.basic.optimizer.IterationLog.Entry;
import com.solrirel.algorithm.sem.cbsem.basic.optimizer.Lbfgs.OptimizerKind;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.cbsembasic.CbsemBasicAlgorithmSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.integrity5.ErrorCode;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.cbsem.core.core.core.ApplicationMain2;

/**
 * CB-SEM basic algorithm: estimates the model with an L-BFGS optimizer and
 * collects the resulting matrices.
 */
public class CbsemBasicAlgorithm extends AbstractAlgorithm<SemAlgorithm, FimixResults> {
    private BootstrappingMethod bootstrappingOverride = null;

    /**
     * Set at the start of each fitModel call and read later by populateModel, so one fit must
     * finish before the next call overwrites it.
     */
    private BootstrappingMethod bootstrapping;

    public CbsemBasicAlgorithm(Weighting weighting, BootstrappingMethod bootstrappingOverride) {
        super(AlgorithmType.CBSEM_BASIC, weighting);
        this.bootstrappingOverride = bootstrappingOverride;
    }

    public CbsemBasicAlgorithm() {
        // Passes null for both weighting and override, so the settings alone decide the
        // bootstrapping method.
        this(null, null);
    }

    protected FimixResults fitModel(SemAlgorithm model, ModelFileSettings settings) {
        CbsemBasicAlgorithmSettings cbsemBasicSettings = settings.getCbsemBasicAlgorithmSettings();

        // Take bootstrapping amount from the settings. If a bootstrapping override
        // exists, use that.
        bootstrapping = cbsemBasicSettings.getBootstrappingAmount();
        // A non-null override always wins over the settings value. A null override leaves the
        // settings value, which may itself be null, in effect.
        if (bootstrappingOverride != null) {
            bootstrapping = bootstrappingOverride;
        }

        // The optimizer kind is fixed here and cannot be changed through the settings.
        Optimizer optimizer = new Optimizer(OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE);
        CalculationInput input = new CalculationInputBuilder(model, context,
                cbsemBasicSettings.getMeanStructureStrategy(),
                cbsemBasicSettings.isImplyLatentVariableCorrelations(),
                cbsemBasicSettings.isImplyCausalIndicatorVarianceOfOne(),
                cbsemBasicSettings.isImplyCausalIndicatorCorrelationsPerConstruct()).build();

        // Start values follow the configured strategy. The iteration limit, epsilon and delta are
        // passed to the optimizer as given.
        OptimizationResult optimizationResult = optimizer.optimize(input,
                ApplicationMain2.getStartValues(cbsemBasicSettings.getStartingValueStrategy(), input,
                        cbsemBasicSettings.isApplyConfiguredStartValues()),
                cbsemBasicSettings.getMaximumIterations(), cbsemBasicSettings.getEpsilon(),
                cbsemBasicSettings.getDelta());
        // Handle state of the result
        if (optimizationResult.isConverged()) {
            return populateModel(input, optimizationResult);
        } else {
            // A run that does not converge produces no partial results. The optimizer's metric
            // travels with the exception instead.
            throw new AlgorithmException(optimizationResult.getMetric(), ErrorCode.CBSEM_OPTIMIZATION_DID_NOT_CONVERGE,
                    null);
        }
    }

    protected AbstractReport<SemAlgorithm, FimixResults> createOptimizer(SemAlgorithm model, FimixResults indicatorModel,
            ModelFileSettings settings) {
        return new CbsemReportBuilder(context, model, indicatorModel, settings);
    }

    private FimixResults populateModel(CalculationInput input, OptimizationResult optimizationResult) {
        FimixResults result = new FimixResults();
        CalculationOutput model = optimizationResult.getResult();

        result.setIterationTable(createIterationTable(optimizationResult));
        result.setInput(input);

        MatrixFactory factory = new MatrixFactory(input, model);
        Matrix betaTable = model.computeBetaTable();
        result.setBetaTable(betaTable);
        result.setLambdaTable(model.computeLambdaTable());

        Matrix delta = factory.buildDelta();
        result.setDelta(delta);

        result.setBeta(model.getBeta());
        result.setLambda(model.getLambda());
        result.setTheta(model.getTheta());
        result.setPsi(model.getPsi());
        result.setNu(model.getNu());
        result.setAlpha(model.getAlpha());

        Matrix iBetaInverse = model.computeIBetaInvTable().inverse();
        result.setIBetaInverse(iBetaInverse);

        result.setCorrelationModel(CorrelationModel.create(betaTable, input.getStringTablesByType()));
        result.setCorrelation(iBetaInverse.multiply(betaTable));

        Matrix identity = factory.getIdentity();
        result.setIdentity(identity);

        Matrix covariance = factory.buildCovariance(model.getSigmaHat(), identity, model.computeLambdaTable());
        result.setCovariance(covariance);

        Matrix standardErrors = factory.computeProduct(model.getSigmaHat(), identity, delta);
        result.setStandardErrors(standardErrors);

        Matrix product = factory.computeProduct(identity, identity, model.computeBetaTable());
        result.setProduct(product);
        Matrix productInverse = CorrelationModel.fromMatrix(product);
        result.setProductInverse(productInverse);
        result.setProductModel(CorrelationModel.create(product, input.getStringTablesByType()));
        result.setProductAdjusted(productInverse.multiply(product));

        // A null bootstrapping method gets the full result set. COMPLETE_BOOTSTRAPPING gets the
        // matrices in this block but not the extra ones nested below. Any other method gets only
        // the base matrices set above.
        if (bootstrapping == BootstrappingMethod.COMPLETE_BOOTSTRAPPING || bootstrapping == null) {
            Matrix identityInverse = MatrixOps.invert(identity);
            result.setIdentityInverse(identityInverse);

            // The primary matrices need both a primary table and a null bootstrapping method.
            // COMPLETE_BOOTSTRAPPING never builds them.
            if (input.getPrimaryTable() != null && bootstrapping == null) {
                result.setPrimaryA(factory.buildPrimaryA(identity));
                result.setPrimaryB(factory.buildPrimaryB());
                result.setPrimaryC(factory.buildPrimaryC(identity));
            }

            Matrix psiTable = factory.buildScaled(identity, model.computePsiTable());
            result.setPsiWeights(psiTable);

            Matrix covarianceModel = CorrelationModel.create(covariance, input.getTables());
            result.setCovarianceModel(covarianceModel);

            Matrix lambdaScaled = factory.buildScaled(model.computeLambdaTable(), model.getTheta(), identity);
            result.setLambdaScaled(lambdaScaled);

            Matrix transformed = CorrelationModel.createWeighted(input.getRawMatrix(), input.getTables(), context);
            result.setWeightedModel(transformed);

            Matrix normalized = factory.buildNormalized(MatrixOps.invert(input.getRawMatrix()));
            result.setNormalized(normalized);

            result.setThetaCopy(model.getTheta());

            Matrix thetaInverse = MatrixOps.invert(model.getTheta());
            result.setThetaInverse(thetaInverse);

            Matrix psiScaled = factory.scaleMatrix(model.getPsi());
            result.setPsiScaled(psiScaled);

            Matrix psiInverseScaled = factory.scaleMatrix(MatrixOps.invert(model.getPsi()));
            result.setPsiInverseScaled(psiInverseScaled);

            // Only a null bootstrapping method reaches this block. The identityInverse it uses is
            // always assigned in the enclosing block.
            if (bootstrapping == null) {
                result.setSigmaHat(model.getSigmaHat());
                result.setSigmaHatInverse(MatrixOps.invert(model.getSigmaHat()));

                Matrix covarianceCore = factory.buildCovarianceCore();
                result.setCovarianceCore(covarianceCore);

                Matrix transformedCore = factory.transformCore(covarianceCore);
                result.setTransformedCore(transformedCore);

                Matrix residualCore = factory.buildResidual(transformedCore);
                result.setResidualCore(residualCore);

                Matrix identityModel = CorrelationModel.create(identityInverse, covarianceModel);
                result.setIdentityModel(identityModel);

                Matrix diagonal = factory.buildDiagonal();
                result.setDiagonal(diagonal);

                Matrix rowSums = factory.buildRowSums();
                result.setRowSums(rowSums);

                Matrix columnSums = factory.buildColumnSums();
                result.setColumnSums(columnSums);

                Matrix means = factory.buildMeans();
                result.setMeans(means);

                Matrix variances = factory.buildVariances();
                result.setVariances(variances);

                // The mean vector and mean weights exist only when the input has a mean structure.
                // Otherwise they stay unset.
                if (input.hasMeanStructure()) {
                    Matrix meanVector = factory.buildMeanVector();
                    result.setMeanVector(meanVector);

                    Matrix meanWeights = factory.buildMeanWeights();
                    result.setMeanWeights(meanWeights);
                }

                Matrix loadings = factory.buildLoadings();
                result.setLoadings(loadings);

                Matrix labels = factory.buildLabelMatrix();
                result.setLabels(labels);

                if (input.getPrimaryTable() != null) {
                    result.setPrimaryLabels(factory.buildPrimaryLabels());
                }

                // Has the same row and column count as the label matrix built above.
                result.setLabelMatrix(new Matrix<>(labels.rows(), List.of(""), labels.columns()));
            }
        }

        return result;
    }

    private Matrix<String, LocalizedMessage> createIterationTable(OptimizationResult optimizationResult) {
        List<Entry> iterationLog = optimizationResult.getPoints();
        // One row per logged iteration, with columns in header order. An empty log gives a table
        // with zero rows.
        Matrix<String, LocalizedMessage> table = new Matrix<>(iterationLog.size(), List.of(
                // Table header:
                Translation.PlsAlgorithm_iteration, Translation.CbsemBasicAlgorithm_line_search_step,
                Translation.CbsemBasicAlgorithm_objective_function_value,
                Translation.CbsemBasicAlgorithm_euclidean_norm_of_the_variables,
                Translation.CbsemBasicAlgorithm_euclidean_norm_of_the_gradient));

        for (int i = 0; i < iterationLog.size(); i++) {
            Entry entry = iterationLog.get(i);

            table.set(i, 0, entry.getIteration());
            table.set(i, 1, entry.getLineSearchStep());
            table.set(i, 2, entry.getObjectiveValue());
            table.set(i, 3, entry.getVariablesNorm());
            table.set(i, 4, entry.getGradientNorm());

            // Only the iteration column of each row gets a range, and its text is the iteration
            // number.
            table.setRange(i, 0, new RangeContext("" + entry.getIteration(), RangeContext.Style.BLACK_FAT));
        }

        return table;
    }

    @Override
    protected void releaseResources() {
        // Startup checks run in this order: the blocklist scan starts first, then the clock check,
        // then the integrity check.
        BlocklistScanner.start();

        ClockSkewChecker.start();
        IntegrityChecker.getInstance().runChecks();
    }

    @Override
    protected AbstractReport<SemAlgorithm, FimixResults> createReport(SemAlgorithm model, FimixResults indicatorModel,
            ModelFileSettings settings) {
        return createOptimizer(model, indicatorModel, settings);
    }

    @Override
    protected FimixResults estimate(SemAlgorithm model, ModelFileSettings settings) {
        return fitModel(model, settings);
    }
}
