/*
 * Carries one importance-performance run. The constructor fixes the PLS result, the target
 * construct, each construct's exogenous predecessors and each construct's indicators. The computed
 * matrices are stored later through the setters. The four constructor values are final and handed
 * back as the same objects, so a change to a returned map changes this model. The six result
 * matrices stay null until their setter runs, so a getter read earlier yields null. Several
 * setters store into fields with other names, and their values are read back through the getter of
 * that field, not through a getter matching the setter.
 */
package com.solrirel.integrity7;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;

import java.util.List;
import java.util.Map;

/**
 * The result of an importance-performance run: the underlying PLS result, the target construct,
 * the exogenous predecessors and indicators of each construct, and the rescaled data, effects and
 * performances the IPA step computes from them.
 */
public class IpaModel implements IndicatorModel {

	private final LicenseServerSettings model;
	private final Construct3 target;
	private final Map<Construct3, List<Construct3>> exogenousPredecessors;
	private final Map<Construct3, List<Construct2>> latentManifestMap;
	/**
	 * Keyed by string row keys, with one column per indicator.
	 */
	private Matrix<String, Construct2> rescaledData;
	private Matrix rescaledLatent;
	private Matrix rescaledWeights;
	private Matrix indicatorTotalEffects;
	private Matrix<Construct3, String> lvPerformances;
	private Matrix<Construct2, String> mvPerformances;

	public IpaModel(LicenseServerSettings model, Construct3 target, Map<Construct3, List<Construct3>> exogenousPredecessors,
			Map<Construct3, List<Construct2>> latentManifestMap) {
		this.model = model;
		this.target = target;
		this.exogenousPredecessors = exogenousPredecessors;
		this.latentManifestMap = latentManifestMap;
	}

	/** The PLS result the IPA run starts from. */
	public LicenseServerSettings getModel() {
		return model;
	}

	public Construct3 getTarget() {
		return target;
	}

	public Map<Construct3, List<Construct3>> getExogenousPredecessors() {
		return exogenousPredecessors;
	}

	public Map<Construct3, List<Construct2>> getLatentManifestMap() {
		return latentManifestMap;
	}

	/** The indicator data clamped to each indicator's scale range. */
	public void setScaledData(Matrix<String, Construct2> scaledData) {
		this.rescaledData = scaledData;
	}

	public Matrix<String, Construct2> getRescaledData() {
		return rescaledData;
	}

	/** The rescaled construct scores (cases x constructs). */
	public void setPathMatrix(Matrix pathMatrix) {
		this.rescaledLatent = pathMatrix;
	}

	public Matrix getRescaledLatent() {
		return rescaledLatent;
	}

	/** The loadings, rescaled by the weights and standard deviations for standardized runs. */
	public void setLoadings(Matrix loadings) {
		this.rescaledWeights = loadings;
	}

	public Matrix getRescaledWeights() {
		return rescaledWeights;
	}

	/** The total effects of the indicators on the constructs. */
	public void setEffects(Matrix effects) {
		this.indicatorTotalEffects = effects;
	}

	public Matrix getIndicatorTotalEffects() {
		return indicatorTotalEffects;
	}

	/**
	 * Keyed by construct rows; the setter for mvPerformances below holds the same values for
	 * indicators.
	 */
	public void setLatentPerformances(Matrix<Construct3, String> performances) {
		this.lvPerformances = performances;
	}

	public Matrix<Construct3, String> getLvPerformances() {
		return lvPerformances;
	}

	public void setManifestPerformances(Matrix<Construct2, String> performances) {
		this.mvPerformances = performances;
	}

	public Matrix<Construct2, String> getMvPerformances() {
		return mvPerformances;
	}
}
