package com.solrirel.calculation.task;

import com.solrirel.licensing2.CellTag;

public enum MessageLevel {

	DOCUMENTED_ERROR(CellTag.BOLD, CellTag.TEXT_WARNING, CellTag.PADDING_10_0_5_0),
	ERROR(CellTag.TEXT_WARNING),
	INFO(CellTag.TEXT_INFO),
	WARNING(CellTag.TEXT_WARNING),
	GROUP_HEADLINE( CellTag.BOLD, CellTag.PADDING_10_0_5_0),
	FINAL_SUCCESS(CellTag.BOLD, CellTag.PADDING_10_0_5_0);

	private CellTag[] styles;

	MessageLevel(CellTag... tags) {
		styles = tags;
	}

	public CellTag[] getStyles() {
		return styles;
	}

}
