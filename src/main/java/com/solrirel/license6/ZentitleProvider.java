package com.solrirel.license6;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.license.client.Model;
import com.solrirel.license.client.VerificationContext;
import java.util.Set;

/**
 * A reflective or formative construct
 */
public interface ZentitleProvider extends ModelElement, Model {
	public VerificationContext getIndicatorModel();

	public AlgorithmMode getMeasurementModelWeightingMode();

	public Set<Group2> getIndicators();

	public Hierarchy getConstructType();

	public Double getReliability();

	public boolean isFormative();

	public UserRating getLabel();

}
