package com.solrirel.cbsem.algorithm;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.UserRating;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Data;

/**
 * The results of one CB-SEM basic estimation, as the report and the CB-SEM bootstrapping read
 * them. A table that the bootstrapping method asked not to compute stays null.
 */
@Data
public class FimixResults implements IndicatorModel {

	/** The model and data the estimation ran on. */
	private CalculationInput bookingModel;
	/** One row per optimizer iteration. */
	private Matrix<String, LocalizedMessage> iterationStatistics;

	// The estimated parameter matrices.
	private Matrix<Model, Model> beta;
	private Matrix<Construct2, Model> lambda;
	private Matrix<Construct2, Construct2> theta;
	private Matrix<Model, Model> psi;
	private Matrix<Construct2, String> nu;
	private Matrix<Model, String> alpha;

	// Structural model.
	private Matrix<Construct3, Construct3> pathCoefficients;
	private Matrix<Construct3, Construct3> standardizedPathCoefficients;
	/** Each free path with its estimate, standard error, t and p value. */
	private Matrix<Link<Construct3, Construct3>, String> pathCoefficientsList;
	/** (I - B)^-1: the total effects, with 1 on the diagonal. */
	private Matrix<Construct3, Construct3> totalEffects;
	private Matrix<Construct3, Construct3> standardizedTotalEffects;
	/** The total effects less the direct ones, with 1 on the diagonal. */
	private Matrix<Construct3, Construct3> indirectEffects;
	private Matrix<Construct3, Construct3> standardizedIndirectEffects;
	private Matrix<Path2<Construct3>, String> specificIndirectEffects;
	private Matrix<Path2<Construct3>, String> standardizedSpecificIndirectEffects;

	// Measurement model.
	private Matrix<Construct2, Construct3> loadings;
	private Matrix<Construct2, Construct3> standardizedLoadings;
	private Matrix<Link<Construct2, Construct3>, String> loadingsList;
	/** Weights of the indicators that form a construct. */
	private Matrix<Construct2, Construct3> weights;
	private Matrix<Construct2, Construct3> standardizedWeights;
	private Matrix<Link<Construct2, Construct3>, String> indicatorWeights;

	// Constructs.
	/** The construct (co)variance parameters with standard errors, t and p values. */
	private Matrix<String, String> factorEstimates;
	private Matrix<Construct3, Construct3> latentCovariances;
	private Matrix<Construct3, Construct3> latentCorrelations;
	private Matrix<String, Construct3> thurstoneScores;
	private Matrix<String, Construct3> bartlettScores;
	private Matrix<String, Construct3> tenBergeScores;

	// Error terms of the indicators.
	/** The error (co)variance parameters with standard errors, t and p values. */
	private Matrix<String, String> estimatedParameters;
	private Matrix<Construct2, Construct2> errorTerms;
	private Matrix<Construct2, Construct2> correlationMatrix;
	/** The residual covariances of the constructs. */
	private Matrix<Construct3, Construct3> errorCovariances;
	private Matrix<Construct3, Construct3> errorCorrelations;
	/** The error variances of the indicators and the residual variances of the constructs. */
	private Matrix<UserRating, String> etVariance;

	// Data and implied moments.
	/** The indicator data the model was estimated on, with Mardia's tests. */
	private Matrix<String, String> indicatorData;
	private Matrix<Construct2, Construct2> estimatedCovariance;
	private Matrix<Construct2, Construct2> estimatedCorrelation;
	private Matrix<Construct2, String> outerMeanIntercepts;
	private Matrix<Model, String> innerMeanIntercepts;

	// Quality criteria.
	private Matrix<String, String> modelFit;
	private Matrix<Construct3, String> rSquare;
	private Matrix<Construct3, String> cronbachAlpha;
	private Matrix<Construct3, String> compositeReliability;
	private Matrix<Construct3, String> averageVarianceExtracted;
	/** Heterotrait-monotrait ratio of correlations. */
	private Matrix<Construct3, Construct3> discriminantMatrix;
	/** Fornell-Larcker criterion. */
	private Matrix<Construct3, Construct3> moderatorMatrix;
	/** The residual covariance matrix (sample less implied covariances), unstandardized. */
	private Matrix<Construct2, Construct2> gaussianCopula;
	/** The residual covariance matrix, standardized. */
	private Matrix<Construct2, Construct2> quadraticEffect;
}
