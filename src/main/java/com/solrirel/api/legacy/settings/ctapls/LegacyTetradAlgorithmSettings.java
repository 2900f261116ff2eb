/*
 * Holds legacy tetrad settings read from XML attributes. It defaults to 500 samples, a two-tailed
 * test, 0.05 significance and parallel processing on. Equality includes the inherited
 * AlgorithmSettings state.
 */
package com.solrirel.api.legacy.settings.ctapls;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Deprecated
@Data
@EqualsAndHashCode(callSuper=true)
public class LegacyTetradAlgorithmSettings extends AlgorithmSettings  implements Settings
{
	public final static String KEY="tetrad.settings";

	@Attribute(name="samples")	private int samples = 500;
	
	@Attribute(name="testType")	private TailType testType = TailType.TWO_TAILED;
				
	@Attribute(name="significanceLevel")	private double significanceLevel = 0.05;
	
	/**
	 * Lombok drops the is prefix for boolean fields, so the getter is isParallelProcessing() and
	 * the setter is setParallelProcessing(), while the XML attribute is parallelProcessing.
	 */
	@Attribute(name="parallelProcessing")	private boolean isParallelProcessing = true;

	@Override
	public String toString()
	{
		return "TetradAlgorithmSettings(samples=" + this.getSamples() + ", testType=" + this.getTestType() + ", significanceLevel=" + this.getSignificanceLevel() + ", isParallelProcessing=" + this.isParallelProcessing() + ")";
	}
}
