/*
 * Deprecated PLSC settings, read from and written to XML by Simple XML as an element named by KEY
 * that holds the inherited AlgorithmSettings fields plus one boolean attribute.
 */
package com.solrirel.api.legacy.settings.plsc;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Deprecated
@Root(name = PlscAlgorithmSettings.KEY)
@Data
@EqualsAndHashCode(callSuper=true)
public class PlscAlgorithmSettings  extends AlgorithmSettings implements Settings{
	public static final String KEY = "plsc.settings";
	
	/**
	 * Simple XML attributes are required by default, so reading fails if this attribute is absent.
	 */
	@Attribute(name="connectAllLVsforInitialCalculation")
	private boolean connectAllLVsforInitialCalculation;

}
