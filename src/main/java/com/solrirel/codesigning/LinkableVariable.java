/*
 * Stores the predictor and dependent latent variables of an effect, together with how its
 * interaction term is built and how the factors are standardised. The constructor without
 * variables leaves both links null until the setters are called. The getters return the predictor
 * as the source and the dependent as the target.
 */
package com.solrirel.codesigning;

import com.solrirel.api.model.InteractionApproach;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.Standardization;

/**
 * An effect that links a predictor (source) latent variable to a dependent (target) latent
 * variable, such as a moderating or a quadratic effect. It keeps how its interaction term is built
 * and how the factors are treated.
 */
abstract class LinkableVariable extends LatentVariable2 {

	private LatentVariable predictor;
	private LatentVariable dependent;
	/**
	 * New effects use the product indicator approach unless setBuildStrategy changes it.
	 */
	private InteractionApproach buildStrategy = InteractionApproach.PRODUCT_INDICATOR_APPROACH;
	/**
	 * Factors are mean-centred unless setFactorTreatment changes it.
	 */
	private Standardization factorTreatment = Standardization.MEAN_CENTERED;

	LinkableVariable(ModelElementType modelElementType) {
		super(modelElementType);
	}

	/**
	 * Delegates to the one-argument constructor, so the defaults above apply here too.
	 */
	LinkableVariable(ModelElementType modelElementType, LatentVariable startVariable, LatentVariable endVariable) {
		this(modelElementType);
		this.predictor = startVariable;
		this.dependent = endVariable;
	}

	/** The predictor, the latent variable the linked path starts at. */
	public LatentVariable getSourceVariable() {
		return predictor;
	}

	/** The dependent, the latent variable the linked path ends at. */
	public LatentVariable getTargetVariable() {
		return dependent;
	}

	/**
	 * No check is made, so null clears the link.
	 */
	public void setPredictor(LatentVariable predictor) {
		this.predictor = predictor;
	}

	/**
	 * No check is made, so null clears the link.
	 */
	public void setDependent(LatentVariable dependent) {
		this.dependent = dependent;
	}

	public InteractionApproach getBuildStrategy() {
		return buildStrategy;
	}

	public void setBuildStrategy(InteractionApproach buildStrategy) {
		this.buildStrategy = buildStrategy;
	}

	public Standardization getFactorTreatment() {
		return factorTreatment;
	}

	public void setFactorTreatment(Standardization factorTreatment) {
		this.factorTreatment = factorTreatment;
	}
}
