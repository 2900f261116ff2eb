/*
 * Enumerates miscellaneous items with per-language display names loaded from the "misc" messages;
 * init must run before getDisplayName.
 */
package com.solrirel.integrity5;

import com.solrirel.license4.Language;

import java.util.Map;

public enum MiscItem implements DisplayNamed {
	WORKSPACE,
	SAMPLE_PROJECTS,
	MIGRATE;

    static Map<MiscItem, String> names;
	
	@Override
	public String getDisplayName() {
		return names.get(this);
	}
	
	public static void init(Language language) {
		names = MessageLoader.load("misc", language, MiscItem::valueOf, values());
	}
}
