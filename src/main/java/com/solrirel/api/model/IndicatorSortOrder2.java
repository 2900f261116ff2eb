/*
 * Defines four indicator orderings that are themselves Comparators, so a constant can be passed
 * straight to a sort; each also supplies an icon and a translation key for presenting the choice.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import java.util.Comparator;
import com.solrirel.Settings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum IndicatorSortOrder2 implements Settings, Comparator<IndicatorDetails> {
	BY_INDEX_ASC(Icon.SORT_INDEX_ASC),
	BY_INDEX_DESC(Icon.SORT_INDEX_DESC),
	BY_NAME_ASC(Icon.SORT_NAME_ASC),
	BY_NAME_DESC(Icon.SORT_NAME_DESC);

	private final Icon icon;

	IndicatorSortOrder2(final Icon icon) {
		this.icon = icon;
	}

	@Override
	public int compare(final IndicatorDetails ws1, final IndicatorDetails ws2) {
		switch (this) {
			case BY_INDEX_ASC:
				// Boxing and compareTo yield the sign without subtraction overflow; indices 3 and
				// 5 give a negative result here and a positive one under BY_INDEX_DESC, which
				// swaps the operands.
				return Integer.valueOf(ws1.getIndex()).compareTo(Integer.valueOf(ws2.getIndex()));
			case BY_INDEX_DESC:
				return Integer.valueOf(ws2.getIndex()).compareTo(Integer.valueOf(ws1.getIndex()));
			case BY_NAME_ASC:
				// Names compare lexicographically and case-sensitively, and must be non-null.
				return ws1.getName().compareTo(ws2.getName());
			case BY_NAME_DESC:
				return ws2.getName().compareTo(ws1.getName());
			default:
				return 0;
		}
	}

	public Icon getIcon() {
		return icon;
	}

	public LocalizedMessage getTranslationKey() {
		switch (this) {
			case BY_INDEX_ASC:
				return Translation.IndicatorView_index_asc;
			case BY_INDEX_DESC:
				return Translation.IndicatorView_index_desc;
			case BY_NAME_ASC:
				return Translation.IndicatorView_name_asc;
			case BY_NAME_DESC:
				return Translation.IndicatorView_name_desc;
			default:
				return null;
		}
	}
}
