/*
 * Binds the PLSpredict section: the fold count and repetition count on top of the inherited
 * attributes.
 */
package com.solrirel.api.legacy.settings.predict;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

/**
 * The PLSpredict section of the old settings XML.
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class LegacyPredictSettings extends AlgorithmSettings implements Settings {
	public static final String KEY = "predict.settings";

	/**
	 * Both attributes are optional, so a file without them keeps the initial value of 10.
	 */
	@Attribute(name = "folds", required = false)
	private int folds = 10;

	@Attribute(name = "repetitions", required = false)
	private int repetitions = 10;
}
