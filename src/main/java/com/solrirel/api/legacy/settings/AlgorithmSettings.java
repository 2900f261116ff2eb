/*
 * Abstract base for per-algorithm settings read from XML attributes: an algorithm id, six
 * decorator ids and a path weighting scheme, all optional, with Lombok supplying accessors and
 * equality that also covers the inherited locked flag.
 */
package com.solrirel.api.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

import com.solrirel.Settings;

/**
 * A class for storing all settings belonging to a certain algorithm.
 */

@Data
@EqualsAndHashCode(callSuper=true)
@Deprecated
public abstract class AlgorithmSettings extends LockableSettings implements Settings {

	/**
	 * Optional attributes like this stay null when absent from the XML.
	 */
	@Attribute(name="algorithmId",required=false)
	private String algorithmId;
	
	@Attribute(name="innerModelDecoratorId",required=false)
	private String innerModelDecoratorId;
	
	@Attribute(name="outerModelDecoratorId",required=false)
	private String outerModelDecoratorId;
	
	@Attribute(name="indicatorDecoratorId",required=false)
	private String indicatorDecoratorId;
	
	@Attribute(name="independentDecoratorId",required=false)
	private String independentDecoratorId;
	
	@Attribute(name="dependentDecoratorId",required=false)
	private String dependentDecoratorId;
	
	@Attribute(name="constructDecoratorId",required=false)
	private String constructDecoratorId;

	/**
	 * Stored by enum constant name, so renaming a PathWeightingScheme constant changes which XML
	 * values load.
	 */
	@Attribute(name="pathWeighting",required=false)
	private PathWeightingScheme pathWeighting;

	@Override
	public String toString() {
		return "AbstractAlgorithmSettings(algorithmId=" + getAlgorithmId() + ", innerModelDecoratorId="
				+ getInnerModelDecoratorId() + ", outerModelDecoratorId=" + getOuterModelDecoratorId()
				+ ", indicatorDecoratorId=" + getIndicatorDecoratorId() + ", independentDecoratorId="
				+ getIndependentDecoratorId() + ", dependentDecoratorId=" + getDependentDecoratorId()
				+ ", constructDecoratorId=" + getConstructDecoratorId() + ", pathWeighting=" + getPathWeighting() + ")";
	}
}
