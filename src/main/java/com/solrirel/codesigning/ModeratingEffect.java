/*
 * Models a moderating effect as a linkable variable between a start and an end latent variable,
 * plus a third latent variable held as the moderator. The no-argument constructor leaves the
 * moderator null until setModeratorVariable is called. The three-argument constructor passes start
 * and end to the superclass and stores the moderator itself.
 */
package com.solrirel.codesigning;

import com.solrirel.api.model.ModelElementType;

/**
 * A moderating effect between a start and an end latent variable, with a moderator variable
 * modulating the effect.
 */
 final class ModeratingEffect extends LinkableVariable {

	public static final String MODERATOR_VARIABLE_KEY = "moderatorVariable";

	private LatentVariable moderatorVariable;

	ModeratingEffect() {
		super(com.solrirel.api.model.ModelElementType.MODERATING_EFFECT);
	}

	ModeratingEffect(LatentVariable startVariable, LatentVariable endVariable, LatentVariable moderatorVariable) {
		super(com.solrirel.api.model.ModelElementType.MODERATING_EFFECT, startVariable, endVariable);
		this.moderatorVariable = moderatorVariable;
	}

	public void setModeratorVariable(LatentVariable moderatorVariable) {
		this.moderatorVariable = moderatorVariable;
	}

	public LatentVariable getModeratorVariable() {
		return moderatorVariable;
	}

	@Override
	public ModelElementType getModelType() {
		return com.solrirel.api.model.ModelElementType.MODERATING_EFFECT;
	}

}
