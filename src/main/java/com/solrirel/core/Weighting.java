/*
 * Holds how missing data and weights are treated: a method, an optional missing-value code and
 * optional weights. Instances come from the static factories or are derived from data settings
 * plus an optional settings sheet, and Lombok generates a getter for each field.
 */
package com.solrirel.core;

import com.solrirel.api.settings.DataSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

import lombok.Getter;

@Getter
public final class Weighting {
	
	private MissingDataMethod algorithm;
	private Double missingCode;
	private double[] weights;
	
	/**
	 * Shared instance with the default method and neither a missing code nor weights.
	 */
	public static Weighting defaultInstance = new Weighting(MissingDataMethod.DEFAULT, null, null);
	
	private Weighting(MissingDataMethod algorithm, Double missingCode, double[] weights) {
		this.algorithm = algorithm;
		this.missingCode = missingCode;
		this.weights = weights;
	}
	
	/**
	 * Builds a new instance that keeps the method and missing code; the receiver is not changed.
	 */
	public Weighting withWeights(double[] weights) {
		return new Weighting(algorithm, missingCode, weights);
	}
	
	public static Weighting pairwise(double missingCode) {
		return new Weighting(MissingDataMethod.PAIRWISE, missingCode, null);
	}
	
	public static Weighting weighted(double[] weights) {
		return new Weighting(MissingDataMethod.WEIGHTED, null, weights);
	}

	public static Weighting pairwiseWeighted(double missingCode, double[] weights) {
		return new Weighting(MissingDataMethod.PAIRWISE_WEIGHTED, missingCode, weights);
	}
	
	public static Weighting fromSettings(DataSettings dataSettings, Matrix<String, String> settingsSheet) {
		// Pairwise deletion always gets the missing code -999, plus weights when a sheet is given.
		// Every other algorithm carries no missing code and falls back to the shared default when
		// there is no sheet.
		switch(dataSettings.getAlgorithm()) {
		case PAIRWISE_DELETION:
			if(settingsSheet != null)
				return Weighting.pairwiseWeighted(-999, settingsSheet.values());
			else 
				return Weighting.pairwise(-999);
		default:
			if(settingsSheet != null)
				return Weighting.weighted(settingsSheet.values());
			else
				return defaultInstance;
		}
	}
			
}
