package com.solrirel.licensing6;

import com.solrirel.licensing2.CellTag;

/**
 * One cell of a spreadsheet table: its text, its style tags, and an action when the cell is a
 * link (null otherwise).
 */
public final class ZentitleProvider {

	private final String text;
	private final CellTag[] tags;
	private final Runnable action;

	public ZentitleProvider(String text, CellTag[] tags, Runnable action) {
		this.text = text;
		this.tags = tags != null ? tags : new CellTag[0];
		this.action = action;
	}

	public String getText() {
		return text;
	}

	public CellTag[] getTags() {
		return tags;
	}

	public Runnable getAction() {
		return action;
	}
}
