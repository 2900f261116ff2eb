/*
 * Adapts a CBSEM error-term node to the UserRating interface, delegating identity, caption and
 * parameter labels to the node and reporting its error variance as the score.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.UUID;

import com.solrirel.api.settings.ScaleType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.license6.UserRating;

final class ModelVariableAdapter implements UserRating {
	private ModelNode variable;
	private Double errorVariance;

	public ModelVariableAdapter(ModelNode variable) {
		this.variable=variable;
		switch(variable.getModelType()) {
		case CBSEM_ERROR_TERM:{
			// Read once here: a number on the top connection becomes the score, otherwise null,
			// and later edits to the connection are not seen.
			errorVariance=(variable.getTopConnection().hasNumber())?variable.getTopConnection().getNumber():null;
			break;
		}
		// Any other node type is rejected.
		default: throw new IllegalArgumentException();
		}
	}


	@Override
	public UUID getId() {
		return variable.getId();
	}

	@Override
	public void setParameterValue(LocalizedMessage message, Double value) {
		variable.addLabelOffset(message, value);
	}

	@Override
	public String getCaption() {
		return variable.getCaption();
	}

	@Override
	public ModelNode getVariable() {
		return variable;
	}

	@Override
	public ScaleType getScaleType() {
		// Fixed at NONE, so isMetric always returns false.
		return ScaleType.NONE;
	}

	@Override
	public Double getScore() {
		return errorVariance;
	}

	@Override
	public boolean isMetric() {
		return (getScaleType()==ScaleType.METRIC);
	}

	@Override
	public void setCaption(String caption) {
		variable.setComment(caption);
	}

	@Override
	public String toString() {
		return getCaption();
	}

}
