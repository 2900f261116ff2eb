/*
 * Deprecated POS settings bean: Simple XML maps each field to an XML attribute next to the
 * inherited AlgorithmSettings fields, and Lombok adds accessors and an equality check that
 * includes the superclass.
 */
package com.solrirel.api.legacy.settings.pos;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Deprecated
@Data
@EqualsAndHashCode(callSuper=true)
public class PosAlgorithmSettings extends AlgorithmSettings implements Settings {
	public final static String KEY = "pos.settings";
	
	/**
	 * Initializers give in-code defaults (2 groups, 1000 iterations, search depth 1000);
	 * attributes read from a document replace them.
	 */
	@Attribute(name="groups")
	private int groups = 2;
	
	@Attribute(name="maxIterations")
	private int maxIterations = 1000;
	
	@Attribute(name="initialSeparation")
	private InitialSeparation initialSeparation = InitialSeparation.RANDOM_CUT;
	
	/**
	 * Only reference field without an initializer, so it stays null until it is set or read.
	 */
	@Attribute(name="localConstruct")
	private String localConstruct;
	
	@Attribute(name="searchDepth")
	private int searchDepth = 1000;
	
	@Attribute(name="changeAllInFirstRound")
	private boolean changeAllInFirstRound;
	
	@Attribute(name="optimizationCriterion")
	private OptimizationCriterion optimizationCriterion = OptimizationCriterion.SUM_OF_ALL_R_SQUARES;
	
}
