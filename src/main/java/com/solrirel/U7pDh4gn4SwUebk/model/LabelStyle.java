/*
 * Holds a construct's label reliability and weighting mode as boxed, nullable values, so "not set"
 * stays distinct from any set value; plain getters and setters.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import com.solrirel.api.model.AlgorithmMode;

/**
 * The measurement settings of a construct that its label shows: the reliability and the weighting
 * mode of the measurement model. Both may be null (not set).
 */
public class LabelStyle {
	/**
	 * Boxed so that null can mean not set; no range is checked here.
	 */
	private Double reliability;
	private AlgorithmMode measurementModelWeightingMode;

	public Double getReliability() {
		return reliability;
	}

	public void setReliability(Double reliability) {
		this.reliability = reliability;
	}

	public AlgorithmMode getMeasurementModelWeightingMode() {
		return measurementModelWeightingMode;
	}

	public void setMeasurementModelWeightingMode(AlgorithmMode measurementModelWeightingMode) {
		this.measurementModelWeightingMode = measurementModelWeightingMode;
	}
}
