/*
 * Holds legacy bootstrapping process settings, which Simple XML reads and writes as attributes of
 * the settings.bootstrapping.process element. Lombok generates the accessors and an equals that
 * also compares the inherited AlgorithmSettings part. The field initializers set the defaults for
 * instances built in code.
 */
package com.solrirel.api.legacy.settings.bootstrappingProcess;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;
import com.solrirel.api.legacy.settings.bootstrapping.TestType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Deprecated
@Data
@Root(name="settings.bootstrapping.process")
@EqualsAndHashCode(callSuper=true)
public final class LegacyBootstrappingProcessSettings extends AlgorithmSettings implements Settings
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * This lookup key is spelled differently from the XML root name.
	 */
	public final static String KEY="bootstrapping.settings.process";
	
	/**
	 * Simple XML attributes are required by default, so reading fails if one is missing rather
	 * than falling back to the initializer value.
	 */
	@Attribute(name="samples")	private int samples = 500;
	
	@Attribute(name="confidenceIntervalMethod")	private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BCA;
	@Attribute(name="significanceLevel")	private double significanceLevel = 0.05;
	@Attribute(name="testType")	private TestType testType = TestType.TWO_TAILED;

	@Attribute(name="parallelProcessing")	private boolean parallelProcessing = true;
	
	@Override
	public String toString()
	{
		// Uses the label ProcessBootstrappingAlgorithmSettings and lists only the five fields
		// declared here.
		return "ProcessBootstrappingAlgorithmSettings(samples=" + this.getSamples() + ", confidenceIntervalMethod=" + this.getConfidenceIntervalMethod() + ", significanceLevel=" + this.getSignificanceLevel() + ", testType=" + this.getTestType() + ", parallelProcessing=" + this.isParallelProcessing() + ")";
	}
}
