/*
 * Fits a covariance-based structural equation model and turns the optimizer's output into a result
 * object of tables. estimate calls fitModel, which resolves the bootstrapping method into a field
 * and builds the calculation input from the model and settings. fitModel then runs an L-BFGS
 * optimizer from computed start values and, on convergence, hands the input and result to
 * populateModel. populateModel fills the path, effect and measurement tables, then reads the
 * bootstrapping field to decide how many further tables to compute, so fitModel must run before
 * it. createReport delegates to createOptimizer to build the report, and releaseResources starts
 * three client-side checks.
 */
package com.solrirel.cbsem.algorithm;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmException;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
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
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.model.core.core.core.FitIndices;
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
    /**
     * Set only by the constructor. When non-null it replaces the bootstrapping amount read from
     * the settings in each fitModel call.
     */
    private BootstrappingMethod bootstrappingOverride = null;

    /**
     * Resolved again in every fitModel call and read by populateModel to choose which tables to
     * fill; a null value yields the fullest result.
     */
    private BootstrappingMethod bootstrapping;

    public CbsemBasicAlgorithm(Weighting weighting, BootstrappingMethod bootstrappingOverride) {
        super(AlgorithmType.CBSEM_BASIC, weighting);
        this.bootstrappingOverride = bootstrappingOverride;
    }

    /**
     * Passes null for both the weighting and the override, so the settings alone decide the
     * bootstrapping method.
     */
    public CbsemBasicAlgorithm() {
        this(null, null);
    }

    public FimixResults fitModel(SemAlgorithm model, ModelFileSettings settings) {
        CbsemBasicAlgorithmSettings cbsemBasicSettings = settings.getCbsemBasicAlgorithmSettings();

        // Take bootstrapping amount from the settings. If a bootstrapping override
        // exists, use that.
        bootstrapping = cbsemBasicSettings.getBootstrappingAmount();
        if (bootstrappingOverride != null) {
            bootstrapping = bootstrappingOverride;
        }

        // The optimizer kind selects an L-BFGS search whose line search backtracks under the
        // strong Wolfe conditions.
        Optimizer optimizer = new Optimizer(OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE);
        // The input bundles the model, the shared context and four structure options from the
        // settings; the start values below are derived from this same input, so it must be built
        // first.
        CalculationInput input = new CalculationInputBuilder(model, context,
                cbsemBasicSettings.getMeanStructureStrategy(),
                cbsemBasicSettings.isImplyLatentVariableCorrelations(),
                cbsemBasicSettings.isImplyCausalIndicatorVarianceOfOne(),
                cbsemBasicSettings.isImplyCausalIndicatorCorrelationsPerConstruct()).build();

        // The iteration limit, epsilon and delta from the settings bound the run, and
        // getStartValues receives the configured strategy, the input and the
        // isApplyConfiguredStartValues flag.
        OptimizationResult optimizationResult = optimizer.optimize(input,
                ApplicationMain2.getStartValues(cbsemBasicSettings.getStartingValueStrategy(), input,
                        cbsemBasicSettings.isApplyConfiguredStartValues()),
                cbsemBasicSettings.getMaximumIterations(), cbsemBasicSettings.getEpsilon(),
                cbsemBasicSettings.getDelta());
        // Handle state of the result
        if (optimizationResult.isConverged()) {
            return populateModel(input, optimizationResult);
        } else {
            // A run that stops unconverged yields no partial result: the exception carries the
            // optimizer's metric and the non-convergence error code.
            throw new AlgorithmException(optimizationResult.getMetric(), ErrorCode.CBSEM_OPTIMIZATION_DID_NOT_CONVERGE,
                    null);
        }
    }

    /**
     * Builds the report, not an optimizer: a CbsemReportBuilder over the shared context, the
     * model, the fitted results and the settings. createReport delegates here.
     */
    protected AbstractReport<SemAlgorithm, FimixResults> createOptimizer(SemAlgorithm model, FimixResults indicatorModel,
            ModelFileSettings settings) {
        return new CbsemReportBuilder(context, model, indicatorModel, settings);
    }

    /**
     * Copies the raw parameter matrices into a new result, then derives the reporting tables
     * through a FitIndices built from the same input and output. The latent covariance and
     * sigmaHat computed here are reused by many later tables.
     */
    private FimixResults populateModel(CalculationInput input, OptimizationResult optimizationResult) {
        FimixResults result = new FimixResults();
        CalculationOutput model = optimizationResult.getResult();

        result.setIterationStatistics(createIterationTable(optimizationResult));
        result.setBookingModel(input);

        result.setBeta(model.getBeta());
        result.setLambda(model.getLambda());
        result.setTheta(model.getTheta());
        result.setPsi(model.getPsi());
        result.setNu(model.getNu());
        result.setAlpha(model.getAlpha());

        FitIndices fit = new FitIndices(input, model);
        Matrix<Construct3, Construct3> latentCovariance = fit.structuralEffects();
        Matrix<Construct2, Construct2> sigmaHat = model.getSigmaHat();

        // Structural model: (I - B)^-1 is kept transposed in the output, so it is turned back to
        // the orientation of the path coefficients (from row to column).
        Matrix<Construct3, Construct3> pathCoefficients = model.computeBetaTable();
        // Standardizing rescales each coefficient by the latent covariances on both sides, passed
        // twice because both the rows and the columns are constructs.
        Matrix<Construct3, Construct3> standardizedPathCoefficients = fit.rescaleColumns(latentCovariance, latentCovariance, pathCoefficients);
        Matrix<Construct3, Construct3> totalEffects = model.computeIBetaInvTable().transpose();
        Matrix<Construct3, Construct3> standardizedTotalEffects = fit.rescaleColumns(latentCovariance, latentCovariance, totalEffects);
        result.setPathCoefficients(pathCoefficients);
        result.setStandardizedPathCoefficients(standardizedPathCoefficients);
        result.setPathCoefficientsList(fit.betaTable());
        result.setTotalEffects(totalEffects);
        result.setStandardizedTotalEffects(standardizedTotalEffects);
        // Indirect effects are total minus direct, cell by cell: a total effect of 0.5 with a path
        // coefficient of 0.3 leaves an indirect effect of 0.2.
        result.setIndirectEffects(totalEffects.subtract(pathCoefficients));
        result.setStandardizedIndirectEffects(standardizedTotalEffects.subtract(standardizedPathCoefficients));
        // Computed once from raw and once from standardized coefficients, so both tables list the
        // same paths in the same order.
        result.setSpecificIndirectEffects(specificIndirectEffects(input, pathCoefficients));
        result.setStandardizedSpecificIndirectEffects(specificIndirectEffects(input, standardizedPathCoefficients));

        // Measurement model
        Matrix<Construct2, Construct3> loadings = model.computeLambdaTable();
        result.setLoadings(loadings);
        // Loadings relate indicators to constructs, so rescaling uses sigmaHat for the indicator
        // rows and the latent covariance for the construct columns.
        result.setStandardizedLoadings(fit.rescaleRows(sigmaHat, latentCovariance, loadings));
        result.setLoadingsList(fit.lambdaTable());
        Matrix<Construct2, Construct3> weights = fit.betaMatrix();
        result.setWeights(weights);
        result.setStandardizedWeights(fit.rescaleColumns(sigmaHat, latentCovariance, weights));
        result.setIndicatorWeights(fit.betaLinkTable());

        // A null bootstrapping method gets the full result set. COMPLETE_BOOTSTRAPPING gets the
        // quality criteria and correlations in this block but not the extra ones nested below. Any
        // other method gets only the tables set above.
        if (bootstrapping == BootstrappingMethod.COMPLETE_BOOTSTRAPPING || bootstrapping == null) {
            result.setLatentCovariances(latentCovariance);
            result.setLatentCorrelations(toCorrelation(latentCovariance));

            // Psi is mapped onto construct keys before conversion, so the error correlations carry
            // the same labels as the latent tables.
            Matrix<Construct3, Construct3> errorCovariances = fit.mapToConstructs(model.getPsi());
            result.setErrorCovariances(errorCovariances);
            result.setErrorCorrelations(toCorrelation(errorCovariances));
            result.setErrorTerms(model.getTheta());
            result.setCorrelationMatrix(toCorrelation(model.getTheta()));

            result.setRSquare(fit.rSquares(latentCovariance, model.computePsiTable()));
            // AVE uses standardized loadings and normalized theta. The same AVE table feeds the
            // Fornell-Larcker matrix below, so it must be computed first.
            Matrix<Construct3, String> ave = fit.aveTable(fit.rescaleRows(sigmaHat, latentCovariance, loadings), fit.normalize(model.getTheta()));
            result.setAverageVarianceExtracted(ave);
            result.setCompositeReliability(fit.compositeReliabilityTable(loadings, model.getTheta(), latentCovariance));
            result.setCronbachAlpha(cronbachsAlpha(input));
            result.setDiscriminantMatrix(fit.htmt(input.getSampleCovariance()));
            result.setModeratorMatrix(fornellLarcker(toCorrelation(latentCovariance), ave));

            // Only a null bootstrapping method reaches this block.
            if (bootstrapping == null) {
                result.setFactorEstimates(fit.parameterTable());
                result.setEstimatedParameters(fit.thetaTable());
                result.setEtVariance(MatrixOps.diagonal(fit.impliedCovariance()));

                result.setEstimatedCovariance(sigmaHat);
                result.setEstimatedCorrelation(toCorrelation(sigmaHat));

                // Sample covariance minus model-implied covariance, cell by cell: a sample value
                // of 1.2 against an implied 1.0 leaves 0.2.
                Matrix<Construct2, Construct2> residual = input.getSampleCovariance().subtract(sigmaHat);
                result.setGaussianCopula(residual);
                result.setQuadraticEffect(fit.normalize(residual));
                result.setModelFit(fit.fitStatistics(fit.normalize(fit.residualCovariances())));

                // The intercepts exist only when the input has a mean structure. Otherwise they
                // stay unset.
                if (input.hasMeanStructure()) {
                    result.setOuterMeanIntercepts(fit.nuTable());
                    result.setInnerMeanIntercepts(fit.alphaTable());
                }

                // Scores and the normality test need the indicator data.
                if (input.getMvScores() != null) {
                    // A null score matrix means there is no raw indicator data, so the Mardia test
                    // and the three score tables stay unset.
                    result.setIndicatorData(fit.mardiaTest());
                    result.setBartlettScores(fit.impliedTermA());
                    result.setThurstoneScores(fit.impliedTermB(latentCovariance));
                    result.setTenBergeScores(fit.impliedTermC(latentCovariance));
                }
            }
        }

        return result;
    }

    /** The product of the path coefficients along each path of three or more constructs. */
    private static Matrix<Path2<Construct3>, String> specificIndirectEffects(CalculationInput input, Matrix<Construct3, Construct3> pathCoefficients) {
        // Paths come from the construct-to-construct model. For each path the effect starts at 1
        // and is multiplied by the coefficient of each consecutive pair of nodes, so A to B at 0.5
        // and B to C at 0.4 give 0.2.
        List<Path2<Construct3>> paths = ListOps.enumeratePaths(input.getLvToLvModel());
        // One column headed by the translated label, and one row per path in enumeration order.
        Matrix<Path2<Construct3>, String> effects = new Matrix<>(paths, List.of(Translation.ReportCommons_specific_indirect_effects.translation()));
        for (int p = 0; p < paths.size(); p++) {
            List<Construct3> nodes = paths.get(p).getNodes();
            double effect = 1;
            for (int k = 1; k < nodes.size(); k++) {
                effect *= pathCoefficients.valueAt(nodes.get(k - 1), nodes.get(k));
            }
            effects.set(p, 0, effect);
        }
        return effects;
    }

    /** A covariance matrix scaled to correlations by the square roots of its diagonal. */
    private static <R> Matrix<R, R> toCorrelation(Matrix<R, R> covariance) {
        // Each cell of the copy is the covariance divided by the square root of the product of the
        // two diagonal entries, so a covariance of 4 with variances 4 and 9 gives 4 divided by 6,
        // about 0.667. A zero variance yields NaN or infinite cells from floating-point division.
        Matrix<R, R> correlation = covariance.copy();
        for (int i = 0; i < covariance.rows(); i++) {
            for (int j = 0; j < covariance.columns(); j++) {
                correlation.set(i, j, covariance.get(i, j) / Math.sqrt(covariance.get(i, i) * covariance.get(j, j)));
            }
        }
        return correlation;
    }

    /** The construct correlations with the square root of each construct's AVE on the diagonal. */
    private static Matrix<Construct3, Construct3> fornellLarcker(Matrix<Construct3, Construct3> correlations, Matrix<Construct3, String> ave) {
        Matrix<Construct3, Construct3> criterion = correlations.copy();
        // Only the diagonal changes, so the off-diagonal cells keep their correlations. An AVE of
        // 0.64 puts 0.8 on the diagonal, and a construct for which rowIndex returns a negative
        // index gets NaN.
        for (int i = 0; i < criterion.rows(); i++) {
            int row = ave.rowIndex(criterion.getRowKey(i));
            criterion.set(i, i, row < 0 ? Double.NaN : Math.sqrt(ave.get(row, 0)));
        }
        return criterion;
    }

    /** Cronbach's alpha of each construct's reflective indicators, from the sample covariances. */
    private static Matrix<Construct3, String> cronbachsAlpha(CalculationInput input) {
        LoadingMatrix<Construct2, Construct3> loadings = input.getMvToLvModel();
        Matrix<Construct2, Construct2> covariance = input.getSampleCovariance();
        Matrix<Construct3, String> alpha = new Matrix<>(loadings.getColumnKeys(), List.of(Translation.ReportCommons_cronbachs_alpha.translation()));
        // For each construct column, only indicators with a positive entry count as its items.
        // With k items, alpha is k over k minus 1, times one minus the sum of the item variances
        // over the sum of every cell in their covariance block. Two items with variance 1 and
        // covariance 0.5 give variances 2 and total 3, so alpha is 2 times one third, about 0.667.
        for (int c = 0; c < loadings.columns(); c++) {
            List<Construct2> items = new ArrayList<>();
            for (int r = 0; r < loadings.rows(); r++) {
                if (loadings.get(r, c) > 0) {
                    items.add(loadings.getRowKey(r));
                }
            }
            int k = items.size();
            // With fewer than two items alpha is undefined, so the cell is set to NaN instead of
            // dividing by a k minus 1 of zero or less.
            if (k < 2) {
                alpha.set(c, 0, Double.NaN);
                continue;
            }
            double variances = 0, total = 0;
            for (Construct2 x : items) {
                variances += covariance.valueAt(x, x);
                for (Construct2 y : items) {
                    total += covariance.valueAt(x, y);
                }
            }
            alpha.set(c, 0, k / (k - 1.0) * (1 - variances / total));
        }
        return alpha;
    }

    /**
     * Builds one row per logged optimizer point, keyed by its iteration number as text, with five
     * columns: iteration, line-search step, objective value, variable norm and gradient norm. The
     * column order must stay in step with the index-based set calls below.
     */
    private Matrix<String, LocalizedMessage> createIterationTable(OptimizationResult optimizationResult) {
        List<Entry> iterationLog = optimizationResult.getPoints();
        List<String> rows = new ArrayList<>();
        for (Entry entry : iterationLog) {
            rows.add(String.valueOf(entry.getIteration()));
        }
        Matrix<String, LocalizedMessage> table = new Matrix<>(rows, List.of(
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

            // The first cell of each row is also given the iteration as text in the BLACK_FAT
            // style.
            table.setRange(i, 0, new RangeContext("" + entry.getIteration(), RangeContext.Style.BLACK_FAT));
        }

        return table;
    }

    @Override
    protected void releaseResources() {
        // Starts a blocklist scan and a clock-skew check, then runs the integrity checks, in that
        // order. None of them touches the estimation results.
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
        // Estimation is fitModel, so an unconverged optimization surfaces here as an
        // AlgorithmException.
        return fitModel(model, settings);
    }
}
