/*
 * A cell mark is an optional replacement text plus theme tags. Highlighters return either the
 * shared constants or text-bearing instances built with a Style, and toCell turns a mark into the
 * CellStatistic that the table renders.
 */
package com.solrirel.certcheck;

import java.util.Optional;

import com.solrirel.licensing2.CellTag;

/**
 * How a highlighter marks one cell of a report table: the theme styles to show it with and,
 * optionally, a text shown in place of the formatted value.
 */
public final class RangeContext {

	/** Text styles of a cell whose text is given in advance. */
	public enum Style {
		GREEN_BOLD(CellTag.SUCCESS, CellTag.BOLD), BLACK_FAT(CellTag.BOLD), PLAIN();

		/**
		 * The tags a style puts on a cell; PLAIN has none, so its array is empty.
		 */
		private final CellTag[] tags;

		Style(CellTag... tags) {
			this.tags = tags;
		}
	}

	/** A p value at or below the significance level. */
	public static final RangeContext SIGNIFICANT = new RangeContext(null, CellTag.SUCCESS);
	public static final RangeContext NOT_SIGNIFICANT = new RangeContext(null, CellTag.DANGER);
	/** A value that meets the quality threshold of its criterion. */
	public static final RangeContext GOOD = new RangeContext(null, CellTag.SUCCESS);
	public static final RangeContext POOR = new RangeContext(null, CellTag.DANGER);
	/** A value above (below) the value or the interval it is compared with. */
	public static final RangeContext ABOVE = new RangeContext(null, CellTag.SUCCESS);
	public static final RangeContext BELOW = new RangeContext(null, CellTag.DANGER);
	/**
	 * HIGH and LOW carry the opposite tags to ABOVE and BELOW: a high value is marked with DANGER
	 * and a low one with SUCCESS.
	 */
	public static final RangeContext HIGH = new RangeContext(null, CellTag.DANGER);
	public static final RangeContext LOW = new RangeContext(null, CellTag.SUCCESS);
	/** A value beyond a limit the criterion sets. */
	public static final RangeContext LIMIT_EXCEEDED = new RangeContext(null, CellTag.TEXT_WARNING);

	private final String text;
	private final CellTag[] tags;

	/**
	 * Every mark goes through here, and the array is stored as given, so the constants and the
	 * Style enum keep their own arrays shared.
	 */
	private RangeContext(String text, CellTag... tags) {
		this.text = text;
		this.tags = tags;
	}

	/** A cell shown with the given text instead of its value. */
	public RangeContext(String text) {
		this(text, Style.PLAIN);
	}

	public RangeContext(String text, Style style) {
		this(text, style.tags);
	}

	/** The text shown instead of the formatted value, if any. */
	public Optional<String> getText() {
		return Optional.ofNullable(text);
	}

	public CellTag[] getTags() {
		// A copy, so callers cannot alter the tags of a shared constant or style.
		return tags.clone();
	}

	/** How a cell marked this way is shown. */
	public CellStatistic toCell() {
		// An empty tag array, as PLAIN gives, becomes null so the cell reports no tags. The cell
		// is never blank and gets its own copy of any tags.
		return new CellStatistic(false, text, tags.length == 0 ? null : tags.clone());
	}
}
