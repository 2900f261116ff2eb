package com.solrirel.licensing;

import lombok.Generated;

/**
 * Toolbar entries with their element IDs.
 */
public enum ToolbarItem {
	PROJECT_EXPLORER("main-toolbar-projects"),
	DATAFILE_EDITOR("main-toolbar-datafile"),
	MODEL_EDITOR("main-toolbar-model"),
	REPORT_VIEWER("main-toolbar-report"),
	COMPARE_VIEWER("main-toolbar-compare");

	private String toolbarId;

	@Generated
	ToolbarItem(String toolbarId) {
		this.toolbarId = toolbarId;
	}

	@Generated
	public String getToolbarId() {
		return this.toolbarId;
	}
}
