/*
 * Describes how one report cell renders: blank or not, an optional replacement text and optional
 * style tags. of() covers plain values, and RangeContext.toCell builds the styled ones.
 */
package com.solrirel.certcheck;

import java.util.Optional;

import com.solrirel.licensing2.CellTag;

/**
 * How one cell of a report table is shown: empty, with a text formatted in advance, and with the
 * style tags of the theme (and of the HTML export).
 */
public final class CellStatistic {

	/**
	 * Shared by of(): neither instance holds text or tags, so one instance serves every cell of
	 * its kind.
	 */
	private static final CellStatistic EMPTY = new CellStatistic(true, null, null);
	private static final CellStatistic PLAIN = new CellStatistic(false, null, null);

	private final boolean empty;
	private final String formattedText;
	private final CellTag[] tags;

	public CellStatistic(boolean empty, String formattedText, CellTag[] tags) {
		this.empty = empty;
		this.formattedText = formattedText;
		this.tags = tags;
	}

	/** A cell shown as its value: empty when the value is null. */
	public static CellStatistic of(Object value) {
		return value == null ? EMPTY : PLAIN;
	}

	/** Whether the cell is shown blank. */
	public boolean isEmpty() {
		return empty;
	}

	/** The text to show instead of the formatted value, if any. */
	public Optional<String> getFormattedText() {
		return Optional.ofNullable(formattedText);
	}

	/**
	 * Empty when no tags were given; when present, the array is the stored one itself, not a copy.
	 */
	public Optional<CellTag[]> getTags() {
		return Optional.ofNullable(tags);
	}
}
