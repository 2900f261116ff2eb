/*
 * Holds style class names as constants, so views share one spelling for each class.
 */
package com.solrirel.license2;

public class StyleClasses {

	public static final String TRANSPARENT_BACKGROUND = "transparent-background";
	public static final String HAND_CURSOR = "hand-cursor";
	public static final String WHITE_ICON = "white-icon";
	public static final String PADDING_CUSTOM = "padding-10-0-5-0";
	public static final String ACCENT = "accent";
	public static final String DANGER = "danger";
	public static final String SUCCESS = "success";
}
