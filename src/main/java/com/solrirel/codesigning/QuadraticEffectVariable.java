/*
 * Is a LinkableVariable whose element type is always the quadratic effect.
 */
package com.solrirel.codesigning;

import com.solrirel.api.model.ModelElementType;

/**
 * A quadratic effect of the predictor latent variable on the path to the dependent latent variable.
 */
final class QuadraticEffectVariable extends LinkableVariable {

	QuadraticEffectVariable() {
		super(ModelElementType.QUADRATIC_EFFECT);
	}

	@Override
	public ModelElementType getModelType() {
		// Returns the same constant that was given to the constructor.
		return ModelElementType.QUADRATIC_EFFECT;
	}
}
