/*
 * Builds a caller-chosen ConstructResult subtype from PLS matrices supplied through the Lombok
 * builder. The single method, create, instantiates the type reflectively and copies the stored
 * matrices into it. It then derives effect matrices from the inner weights and inner model, and
 * branches on the standardization mode and on whether only indicator covariances are available.
 * When chinResultsAmount is null or COMPLETE_BOOTSTRAPPING it adds extended results, and with
 * estimateFit it adds saturated and estimated model comparisons. The builder fields are the only
 * shared state, and create reads them without reassigning any.
 */
package com.solrirel.model.algorithm.data.output;

import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.pls.PlsMath;
import com.solrirel.core.Weighting;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.Construct2;
import com.solrirel.model.LatentVariable;
import com.solrirel.license6.ScenarioSimulation;
import com.solrirel.license6.WeightedTerms;
import com.solrirel.integrity6.ConstructResult;

import lombok.Builder;
import lombok.NonNull;

/**
 * Assembles a {@link ConstructResult} from the matrices computed by the PLS algorithm.
 * Instances are created through the Lombok builder.
 */
@Builder
public class PlsAlgorithmOutputAssembler
{
    /** Structural model between the latent variables. */
    @NonNull private AdjacencyMatrix<LatentVariable> innerModel;

    /** Measurement model assigning indicators to latent variables. */
    @NonNull private LoadingMatrix<Construct2, LatentVariable> outerModel;

    /** Raw indicator data. */
    private Matrix<String, Construct2> mvScoresRaw;

    /** Construct2 covariances, used when only correlations are available. */
    private Matrix<Construct2, Construct2> mvCovariances;

    /** Weighting vector of the run. */
    private Matrix<String, String> weightingVector;

    /** Standardization applied to the data. */
    private StandardizationMode standardizationOption;

    /** Policy passed to the score and correlation computations. */
    @NonNull private Weighting policy;

    /** Construct2 scores. */
    private final Matrix<String, Construct2> mvScores;

    /** Construct2 correlations. */
    @NonNull private final Matrix<Construct2, Construct2> mvCorrelation;

    /** Outer weights. */
    @NonNull private final Matrix<Construct2, LatentVariable> outerWeights;

    /** Inner weights. */
    @NonNull private Matrix<LatentVariable, LatentVariable> innerWeights;

    /** Standardized outer loadings. */
    @NonNull private Matrix<Construct2, LatentVariable> standardizedOuterLoadings;

    /** Unstandardized outer loadings. */
    private Matrix<Construct2, LatentVariable> unstandardizedOuterLoadings;

    /** Latent variable scores. */
    private Matrix<String, LatentVariable> lvScores;

    /** Latent variable correlations. */
    @NonNull final Matrix<LatentVariable, LatentVariable> lvCorrelations;

    /** Latent variable covariances. */
    @NonNull final Matrix<LatentVariable, LatentVariable> lvCovariance;

    /** Standardized outer weights. */
    @NonNull private final Matrix<Construct2, LatentVariable> outerWeightsStand;

    /**
     * {@code null} or {@code COMPLETE_BOOTSTRAPPING} adds the extended results
     * in {@link #create(Class)}.
     */
    private BootstrappingMethod chinResultsAmount;

    /** Whether the model fit is estimated. */
    private boolean estimateFit;

    /** Whether the run works from indicator covariances instead of raw data. */
    private boolean isOnlyMvCorrelation;

    /** Number of observations. */
    private int sampleSize;

    /**
     * Creates an instance of {@code resultType} and fills it with the assembled results.
     *
     * @param resultType concrete {@link ConstructResult} type, instantiated through its no-argument constructor.
     * @param <E>        result subtype.
     * @return the populated result.
     * @throws IllegalAccessError if the result type cannot be instantiated.
     */
    public <E extends ConstructResult> E create(Class<E> resultType)
    {
        final E result;
        try {
            // This needs a declared no-argument constructor; catching Throwable also covers
            // exceptions thrown inside that constructor.
            result = resultType.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            // Every instantiation failure becomes the same IllegalAccessError, which has no
            // message or cause attached.
            throw new IllegalAccessError();
        }

        result.addModelFit(innerModel);
        result.setOuterModel(outerModel);
        result.setMvScoresRaw(mvScoresRaw);
        result.setWeightingVector(weightingVector);
        result.setStandardizationOption(standardizationOption);
        // Unstandardized and mean-centered data keep their original scale.
        final boolean isUnstandardized = standardizationOption == StandardizationMode.UNSTANDARDIZED || standardizationOption == StandardizationMode.MEANCENTERED;
        // mvScores has no @NonNull check, so it is only dereferenced when raw indicator data
        // exists; covariance-only runs leave the result's indicator scores unset.
        if (!isOnlyMvCorrelation) {
        	result.setMvScores(mvScores.computeScores(true, true, false, policy));
        }

        result.addModelSelectionCriteria(outerWeights);
        result.setOuterWeightsStand(outerWeightsStand);
        result.setInnerWeights(innerWeights);
        result.setLvCorrelations(lvCorrelations);
        result.setLvCovariance(lvCovariance);
        
        // fSquare depends only on innerWeights and is reused below for the direct effects and for
        // the implied relations in the unstandardized fit path.
        final Matrix fSquare = CorrelationModel.correlationsOf(innerWeights);
        result.addFSquare(fSquare);
        result.setDirectEffects(fSquare.directEffects(innerWeights));
        // Total effects are kept in a local because both dataset branches pass them to
        // shiftScores.
        final Matrix totalEffects=CorrelationModel.weightedCorrelations(innerWeights, innerModel);
        result.setTotalEffects(totalEffects);
        
        // There are three cases. Raw data with UNSTANDARDIZED or MEANCENTERED builds datasets from
        // lvScores. Any other mode, including a null standardizationOption, takes the else branch.
        // Unstandardized covariance-only input sets neither datasets nor weighted reports.
        if (!isOnlyMvCorrelation & isUnstandardized )
		{
			final List datasets = PlsMath.latentScores(innerWeights, lvScores, innerModel, policy);
			// The mapped copies go into the result, while the unmapped list is what shiftScores
			// receives on the next line.
			result.setDatasets(PlsMath.mapEach(datasets, ScenarioSimulation::toDataset));
			
			result.setWeightedReports(PlsMath.mapEach(PlsMath.shiftScores(innerWeights,totalEffects,datasets,innerModel), WeightedTerms::toReport));
		}
		else if (!isUnstandardized )
		{
			// collectScores needs no lvScores, so this branch also serves covariance-only runs.
			final List datasets = PlsMath.collectScores(innerWeights, innerModel, policy);
			result.setDatasets(PlsMath.mapEach(datasets, ScenarioSimulation::toDataset));
			result.setWeightedReports(PlsMath.mapEach(PlsMath.shiftScores(innerWeights, totalEffects, datasets, innerModel), WeightedTerms::toReport));
		}
        
        result.setStandardizedLoadings(standardizedOuterLoadings);
        // unstandardizedOuterLoadings has no @NonNull check and is passed on even when the builder
        // left it unset.
        result.setUnstandardizedLoadings(unstandardizedOuterLoadings);

        // corr feeds latentScores, buildWeights and the standardized fit path below.
        final Matrix corr = mvCorrelation;
        result.setMvCorrelation(corr);

        /* 
         * Extended results, only for complete bootstrapping or when no amount is set
         * */
        if (chinResultsAmount == BootstrappingMethod.COMPLETE_BOOTSTRAPPING || chinResultsAmount == null)
		{
			// cond is reused three times: for totalCorrelations, for innerEffects, and for
			// relationEffects in the standardized fit path.
			final Matrix cond = PlsMath.relationMatrix(innerModel, lvCorrelations);
			// totalCorrelations is reused at the end by scaledEffects.
			final Matrix totalCorrelations = CorrelationModel.weightedCorrelations(innerModel, cond);
			result.addConditionalDirectEffects(totalCorrelations);

			// sampleSize is an int builder field, so it is 0 if the builder never set it.
			result.addSampleSizeEffects(PlsMath.sampleEffects(innerModel, lvCorrelations, sampleSize));

			// loadingsCorrels is reused later for the combined loadings.
			final Matrix loadingsCorrels = CorrelationModel.weightedCorrelations(standardizedOuterLoadings, outerModel);
			result.addIntercepts(loadingsCorrels);

			// Covariance-only runs take these settings from mvCovariances and all others from
			// mvScoresRaw, so the field matching the flag must be set.
			if (isOnlyMvCorrelation) 
				result.addAlgorithmSettings(CorrelationModel.correlationsFor(mvCovariances, outerModel, policy));
			else 
				result.addAlgorithmSettings(CorrelationModel.weightedCorrelationsFor(mvScoresRaw, outerModel, policy));

			result.addBootstrapResults(PlsMath.bootstrapEffects(innerModel, outerModel, PlsMath.latentScores(innerModel, outerModel, outerWeightsStand, corr), outerWeightsStand));
			result.addIndicatorCorrelations(CorrelationModel.indicatorCorrelations(standardizedOuterLoadings, outerModel));
			result.addLvWeights(PlsMath.buildWeights(innerModel, outerModel, corr));
			result.addInnerEffects(PlsMath.innerEffects(innerModel, lvCorrelations, cond));

			// Fit estimation only runs inside the extended-results block, so estimateFit has no
			// effect for other bootstrapping amounts.
			if (estimateFit)
			{
				final Matrix correlationsData;
				final Matrix saturatedCov;
				final Matrix estimatedCov;
				
				// The unstandardized path stays on the covariance scale: lvCovariance,
				// unstandardized loadings, and either mvCovariances or policy-weighted indicator
				// scores. The standardized path uses lvCorrelations, standardized loadings and
				// corr, with null as the third combineMatrices argument.
				if (isUnstandardized) 
				{
					final Matrix workingCorr=lvCovariance;
					correlationsData = (isOnlyMvCorrelation) ? mvCovariances : mvScores.forPolicy(policy);
					final Matrix correlations = PlsMath.latentScores(innerModel, workingCorr, innerWeights, fSquare);
					// The saturated and estimated matrices differ only in their first argument,
					// the observed latent matrix versus the implied one, so the two models are
					// compared on the same loadings and data.
					saturatedCov = PlsMath.combineMatrices(workingCorr, unstandardizedOuterLoadings, correlationsData);
					estimatedCov = PlsMath.combineMatrices(correlations, unstandardizedOuterLoadings, correlationsData);
				} 
				else 
				{
					final Matrix correlationData=lvCorrelations;
					correlationsData = corr;
					final Matrix correlations = PlsMath.relationEffects(innerModel, cond, correlationData, fSquare);
					saturatedCov = PlsMath.combineMatrices(correlationData, standardizedOuterLoadings, null);
					estimatedCov = PlsMath.combineMatrices(correlations, standardizedOuterLoadings, null);
				}
				// fullScoresMat is a copy of the data matrix and serves as the common reference
				// for every statistic below.
				final Matrix fullScoresMat = CorrelationModel.copyOf(correlationsData);
				final Matrix saturatedMat = CorrelationModel.copyOf(PlsMath.buildMatrix(outerModel, saturatedCov, correlationsData));
				result.setSaturatedModel(saturatedMat);
				// Copies are stored, so the result does not share these matrices with the
				// intermediate computations.
				final Matrix estimatedMat = CorrelationModel.copyOf(PlsMath.buildMatrix(outerModel, estimatedCov, correlationsData));
				result.setEstimatedModel(estimatedMat);

				// Each statistic is computed as a saturated/estimated pair against the same
				// reference and tagged with the matching Translation key.
				result.addSaturatedStats(PlsMath.fitStatistic(saturatedMat, fullScoresMat, isUnstandardized, Translation.PlsAlgorithm_saturated_model));
				result.addEstimatedStats(PlsMath.fitStatistic(estimatedMat, fullScoresMat, isUnstandardized, Translation.PlsAlgorithm_estimated_model));

				result.addSaturatedLabels(PlsMath.modelLabels(saturatedMat, fullScoresMat, Translation.PlsAlgorithm_saturated_model));
				result.addEstimatedLabels(PlsMath.modelLabels(estimatedMat, fullScoresMat, Translation.PlsAlgorithm_estimated_model));

				result.addSaturatedSummary(PlsMath.summary(saturatedMat, fullScoresMat, Translation.PlsAlgorithm_saturated_model));
				result.addEstimatedSummary(PlsMath.summary(estimatedMat, fullScoresMat, Translation.PlsAlgorithm_estimated_model));
				// Fit matrices, significance and the remaining results appear only when
				// chinResultsAmount is null, not for COMPLETE_BOOTSTRAPPING.
				if (chinResultsAmount == null) 
				{
					final int n = sampleSize;
					final Matrix saturatedFit = PlsMath.fitMatrix(saturatedMat, fullScoresMat, n, Translation.PlsAlgorithm_saturated_model);
					result.addSaturatedFit(saturatedFit);
					
					final Matrix estimatedFit = PlsMath.fitMatrix(estimatedMat, fullScoresMat, n, Translation.PlsAlgorithm_estimated_model);
					result.addEstimatedFit(estimatedFit);

					// Significance reads only entry (0, 0) of each fit matrix.
					result.addSaturatedSignificance(PlsMath.significance(saturatedFit.get(0, 0), fullScoresMat, n , isUnstandardized, Translation.PlsAlgorithm_saturated_model));
					result.addEstimatedSignificance(PlsMath.significance(estimatedFit.get(0, 0), fullScoresMat, n , isUnstandardized, Translation.PlsAlgorithm_estimated_model));
					
					// In standardized mode fullScoresMat holds corr, so the model matrix is
					// instead a fresh copy of mvCovariances or of the policy-weighted indicator
					// scores. In unstandardized mode fullScoresMat already holds that data and is
					// reused directly.
					if (!isUnstandardized)
					{
						if (isOnlyMvCorrelation) {
							result.setModelMatrix(CorrelationModel.copyOf( mvCovariances));
						}else {
							result.setModelMatrix(CorrelationModel.copyOf( mvScores.forPolicy(policy)));

						}
					} else {
						result.setModelMatrix(fullScoresMat);
					}

					// This combines the latent correlations with loadingsCorrels from the extended
					// block.
					result.setCombinedLoadings(CorrelationModel.weightedCorrelations(lvCorrelations, loadingsCorrels));
					result.setLatentCovariance(PlsMath.computeCovariance(innerModel, lvCorrelations));
					result.setOuterEffects(PlsMath.outerEffects(outerModel, mvCorrelation));
					// sampleSize is widened to double for scaledEffects, so 150 observations
					// become 150.0.
					result.setScaledEffects(PlsMath.scaledEffects(innerModel,totalCorrelations, (double) sampleSize));
				}
			}
        }
        return result;
    }
}
