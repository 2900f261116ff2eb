/*
 * Ties each style name used in code to the CSS class string applied to labels and cells, which
 * getCssClass returns.
 */
package com.solrirel.licensing2;

/**
 * A style of a label or a report cell; each stands for a CSS class of the theme (and of the HTML
 * export).
 */
public enum CellTag {

	BOLD("text-bold"), DANGER("danger"), SUCCESS("success"), TEXT_INFO("accent"), TEXT_WARNING("warning"),
	PADDING_10_0_5_0("padding-10-0-5-0");

	private final String cssClass;

	CellTag(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getCssClass() {
		return cssClass;
	}
}
