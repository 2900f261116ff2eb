package com.solrirel.integrity5;

public enum CssStyle {

	PLAIN("plain.css"),
	STYLES("styles.css"),
	STYLES_BLOCKSATZ("styles-blocksatz.css"),
	ABSTRACT("abstract.css");

	private final String fileName;

	private CssStyle(String fileName) {
		this.fileName = fileName;
	}

	public String getCssFileName() {
		return fileName;
	}

}
