/*
 * Program menu entry that shows the current licence through a registry obtained from
 * RandomServiceProvider, labelled by its translation key.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.license.RecordRegistry;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Program menu: the licence dialog with the licence in use, where another licence can be chosen.
 */
public class AboutSolriRelEntry extends MenuAction {

	@Override
	public void execute() {
		RecordRegistry registry = RandomServiceProvider.pickRandom();
		// When pickRandom returns null, choosing the entry does nothing.
		if (registry != null) {
			registry.showCurrentLicense();
		}
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_info_switch_license;
	}
}
