package com.solrirel.codesigning;

import com.solrirel.api.model.ModelElementType;

/**
 * Concrete latent variable. The no-argument constructor delegates with an empty caption at
 * location (0, 0), and both constructors pass LATENT_VARIABLE to the superclass.
 */
final class LatentVariable extends LatentVariable2 {
	
	LatentVariable(){
		this("", 0.0, 0.0);
	}
	
	LatentVariable(String caption, double x, double y){
		super(ModelElementType.LATENT_VARIABLE, caption, x, y);
	}

	public ModelElementType getModelType() {
		return ModelElementType.LATENT_VARIABLE;
	}

}
