/*
 * Deprecated PLS-PMS settings bean whose fields Simple XML maps one-to-one onto XML attributes,
 * with Lombok generating accessors and an equals/hashCode that also compares the inherited
 * AlgorithmSettings fields.
 */
package com.solrirel.api.legacy.settings.plspms;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Deprecated
@Data
@EqualsAndHashCode(callSuper=true)
public class PlsPmsAlgorithmSettings extends AlgorithmSettings implements Settings {
	public static final String KEY = "plspms.settings";
	
	/**
	 * Starts at 2 only when built in code; Simple XML attributes are required by default, so a
	 * document being read must supply it, and its value replaces this one.
	 */
	@Attribute(name="nrOfGroups")
	private int nrOfGroups = 2;
	
	@Attribute(name="nrOfIndividuals")
	private int nrOfIndividuals;
	
	@Attribute(name="stopCriterionStage1")
	private int stopCriterionStage1;
	
	@Attribute(name="stopCriterionDetImpr")
	private int stopCriterionDetImpr;
	
	@Attribute(name="stopCriterionStage2")
	private int stopCriterionStage2;
	
	@Attribute(name="probabilityForCrossover")
	private int probabilityForCrossover;
	
	@Attribute(name="probabilityForMutation")
	private int probabilityForMutation;
	
	@Attribute(name="probabilityForReproduction")
	private int probabilityForReproduction;
	
	@Attribute(name="probabilityForMutationGenTransformation")
	private int probabilityForMutationGenTransformation;
	
	/**
	 * Enum attribute stored as the constant name, for example targetValue="QRAQRI".
	 */
	@Attribute(name="targetValue")
	private PlsPmsTargetValue targetValue;
	
	@Attribute(name="nrOfAutoselectFittest")
	private int nrOfAutoselectFittest;
	
	@Attribute(name="lowerBoundStart")
	private int lowerBoundStart;
	
	@Attribute(name="lowerBoundStop")
	private int lowerBoundStop;
	
	
}
