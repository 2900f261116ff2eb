/*
 * Reuses all of CheckUpdatesEntry's behaviour and changes only the menu label.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Program menu (not with <code>-DnoUpdate</code>): downloads and installs an update through the
 * installer's update downloader.
 */
public class UpdateMenuEntry extends CheckUpdatesEntry {

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.common_install_update;
	}
}
