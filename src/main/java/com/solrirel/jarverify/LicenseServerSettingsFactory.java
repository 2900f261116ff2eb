/*
 * Accumulates the pieces of a PLS estimate in one ConstructResult through chained with-calls.
 * create then copies them into a newly instantiated result of any ConstructResult subtype and
 * computes its quality criteria last. Each with-method overwrites its field, so the last call for
 * a field wins. build() returns the same instance, so create works with or without it. Repeated
 * create calls each instantiate a new result from the same collected parts.
 */
package com.solrirel.jarverify;

import java.lang.reflect.InvocationTargetException;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

/**
 * Collects the parts of a PLS estimate and creates the result object from them, deriving its
 * quality criteria.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class LicenseServerSettingsFactory {

	// The staging object is never handed out; it is only read field by field in create.
	private final ConstructResult parts = new ConstructResult();

	private LicenseServerSettingsFactory() {
	}

	// Each call gives a new, empty factory, so parts collected for one estimate stay separate from
	// another.
	public static LicenseServerSettingsFactory getInstance() {
		return new LicenseServerSettingsFactory();
	}

	/** The paths between the constructs. */
	public LicenseServerSettingsFactory withMatrix(AdjacencyMatrix<Construct3> paths) {
		parts.setModel(paths);
		return this;
	}

	/** The measurement model. */
	public LicenseServerSettingsFactory withStructure(LoadingMatrix<Construct2, Construct3> structure) {
		parts.setConstructIndicatorMap(structure);
		return this;
	}

	public LicenseServerSettingsFactory withRawData(Matrix rawData) {
		parts.setRawData(rawData);
		return this;
	}

	public LicenseServerSettingsFactory withIndicatorNames(Matrix indicatorNames) {
		// Stored through setStringTable and read back with getStringTable.
		parts.setStringTable(indicatorNames);
		return this;
	}

	// Stored through setSettings but read back in create with getStandardizationOption.
	public LicenseServerSettingsFactory withStandardization(StandardizationMode standardization) {
		parts.setSettings(standardization);
		return this;
	}

	public LicenseServerSettingsFactory withContext(Weighting context) {
		parts.setContext(context);
		return this;
	}

	public LicenseServerSettingsFactory withBootstrap(BootstrappingMethod method) {
		parts.setBootstrappingMethod(method);
		return this;
	}

	public LicenseServerSettingsFactory withEstimateFit(boolean estimateFit) {
		parts.setEstimateFit(estimateFit);
		return this;
	}

	/** The indicator data the estimates refer to. */
	public LicenseServerSettingsFactory withSampleData(Matrix data) {
		// Stored through setDataSet and read back in create with getPrimaryTable.
		parts.setDataSet(data);
		return this;
	}

	/** The outer weights as reported. */
	public LicenseServerSettingsFactory withDataMatrix(Matrix weights) {
		// Despite the parameter being weights, this stores the reported outer weights;
		// withRawMatrix stores the standardized ones.
		parts.setOuterWeights(weights);
		return this;
	}

	/** The outer weights of the standardized indicators. */
	public LicenseServerSettingsFactory withRawMatrix(Matrix weights) {
		parts.setStandardizedOuterWeights(weights);
		return this;
	}

	/** The path coefficients. */
	public LicenseServerSettingsFactory withWeights(Matrix paths) {
		// withWeights sets the path coefficients, while the outer weights come through
		// withDataMatrix and withRawMatrix.
		parts.setPathCoefficients(paths);
		return this;
	}

	/** The outer loadings of the standardized indicators. */
	public LicenseServerSettingsFactory withCovariance(Matrix loadings) {
		parts.setStandardizedOuterLoadings(loadings);
		return this;
	}

	/** The outer loadings on the raw data's scale. */
	public LicenseServerSettingsFactory withOuterLoadings(Matrix loadings) {
		parts.setOuterLoadings(loadings);
		return this;
	}

	/** The correlations of the construct scores. */
	public LicenseServerSettingsFactory withSums(Matrix correlations) {
		parts.setConstructCorrelations(correlations);
		return this;
	}

	/** The covariances of the construct scores. */
	public LicenseServerSettingsFactory withCounts(Matrix covariances) {
		parts.setConstructCovariances(covariances);
		return this;
	}

	/** The construct scores. */
	public LicenseServerSettingsFactory withResidualMatrix(Matrix scores) {
		parts.setConstructScores(scores);
		return this;
	}

	/** True when the estimate was computed from a covariance matrix instead of case data. */
	public LicenseServerSettingsFactory withCovarianceFlag(boolean covarianceData) {
		parts.setCovarianceData(covarianceData);
		return this;
	}

	/** The correlations of the indicators. */
	public LicenseServerSettingsFactory withCovarianceB(Matrix correlations) {
		parts.setIndicatorCorrelations(correlations);
		return this;
	}

	/** The covariance matrix of the indicators given as input. */
	public LicenseServerSettingsFactory withLoadingMatrix(Matrix covariances) {
		parts.setIndicatorCovariances(covariances);
		return this;
	}

	public LicenseServerSettingsFactory withSampleSize(int sampleSize) {
		parts.setSampleSize(sampleSize);
		return this;
	}

	// Returns this and nothing more; the parts become a result only in create.
	public LicenseServerSettingsFactory build() {
		return this;
	}

	/** A new result of the given type holding the collected parts and the criteria derived from them. */
	public <T extends ConstructResult> T create(Class<T> type) {
		T result;
		try {
			// The target type needs an accessible no-argument constructor. Any reflective failure
			// is rethrown unchecked as an IllegalStateException wrapping the cause.
			result = type.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		// These copies only set fields, so their order is free; nothing is derived until the final
		// computeQualityCriteria.
		result.setModel(parts.getModel());
		result.setConstructIndicatorMap(parts.getConstructIndicatorMap());
		result.setRawData(parts.getRawData());
		result.setStringTable(parts.getStringTable());
		result.setSettings(parts.getStandardizationOption());
		result.setContext(parts.getContext());
		result.setBootstrappingMethod(parts.getBootstrappingMethod());
		result.setEstimateFit(parts.isEstimateFit());
		result.setDataSet(parts.getPrimaryTable());
		result.setOuterWeights(parts.getOuterWeights());
		result.setStandardizedOuterWeights(parts.getStandardizedOuterWeights());
		result.setPathCoefficients(parts.getPathCoefficients());
		result.setStandardizedOuterLoadings(parts.getStandardizedOuterLoadings());
		result.setOuterLoadings(parts.getOuterLoadings());
		result.setConstructCorrelations(parts.getConstructCorrelations());
		result.setConstructCovariances(parts.getConstructCovariances());
		result.setConstructScores(parts.getConstructScores());
		result.setCovarianceData(parts.isCovarianceData());
		result.setIndicatorCorrelations(parts.getIndicatorCorrelations());
		result.setIndicatorCovariances(parts.getIndicatorCovariances());
		result.setSampleSize(parts.getSampleSize());
		// This must run after every setter above, because the criteria are derived from the copied
		// parts. A part never given to the factory reaches this call as ConstructResult left it.
		result.computeQualityCriteria();
		return result;
	}
}
