/*
 * Holds legacy fimix settings read from XML attributes, where the stop criterion can arrive either
 * as a deprecated int or as a StopCriterion value. After reading, migrate turns the int into the
 * enum form when the enum attribute was absent.
 */
package com.solrirel.api.legacy.settings.fimix;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;
import com.solrirel.api.legacy.settings.pls.StopCriterion;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Deprecated
@Data
@EqualsAndHashCode(callSuper=true)
public final class FimixAlgorithmSettings extends AlgorithmSettings implements Settings 
{	
	public final static String KEY="fimix.settings";
	
	@Attribute(name="segments")		private int segments = 2;
	/**
	 * This attribute is optional and defaults to 5, so if neither stop attribute is present,
	 * migrate looks up StopCriterion.getByValue(5).
	 */
	@Deprecated
	@Attribute(name="stopCriterion", required=false)	private int stopCriterion = 5;
	
	@Attribute(name="stopCriterium", required=false)	private StopCriterion stopCriterium = null;
	
	@Attribute(name="maxIterations")	private int maxIterations = 5000;
	@Attribute(name="repetitions")		private int repetitions = 10;
	
	@Attribute(name="unstandardized")		private boolean unstandardized = false;
	/**
	 * The XML attribute is named aboluteTerm, which differs from the field name, so files must use
	 * that spelling.
	 */
	@Attribute(name="aboluteTerm")		private boolean absoluteTerm = false;
	
	// Derives the stop criterion from the deprecated numeric value when it is missing
	public void migrate()
	{
		// An explicit stopCriterium takes precedence, and calling migrate again changes nothing
		// once the field is set.
		if(this.stopCriterium==null)
		{
			this.stopCriterium=StopCriterion.getByValue(this.stopCriterion);
		}
	}
}
