/*
 * Holds a reliability value and a weighting mode with Lombok accessors, equality and toString;
 * both fields start null.
 */
package com.solrirel.api.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import com.solrirel.Settings;

@Setter @Getter
@EqualsAndHashCode
@ToString
public class StoredMetaInformation implements Settings {
	
	/**
	 * Reliability coefficient.
	 */
	private Double reliability;
	
	private AlgorithmMode measurementModelWeightingMode;
	
}
