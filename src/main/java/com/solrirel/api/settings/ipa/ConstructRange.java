/*
 * A serializable value holder that the Simple XML framework reads and writes as four attributes.
 * The empty constructor lets the framework create a blank instance before it sets the fields.
 */
package com.solrirel.api.settings.ipa;

import com.solrirel.Settings;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Minimum and maximum value for a manifest variable ({@code mv}) of a latent variable ({@code lv}).
 *
 */
public class ConstructRange implements Settings, Serializable {

	/**
	 * A fixed serialVersionUID keeps Java serialization streams compatible as long as the class's
	 * serialized form stays unchanged.
	 */
	private static final long serialVersionUID = 3122894600536045605L;

	@Attribute(name = "mv")
	private String mv;

	@Attribute(name = "lv")
	private String lv;

	@Attribute(name = "min")
	private double min;

	@Attribute(name = "max")
	private double max;

	public ConstructRange() {
	}

	/**
	 * Stores the arguments exactly as given. Min is not checked against max, and null names are
	 * kept.
	 */
	public ConstructRange(String mv, String lv, double min, double max) {
		super();
		this.mv = mv;
		this.lv = lv;
		this.min = min;
		this.max = max;
	}

	public String getMv() {
		return mv;
	}

	public void setMv(String mv) {
		this.mv = mv;
	}

	public String getLv() {
		return lv;
	}

	public void setLv(String lv) {
		this.lv = lv;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}
}
