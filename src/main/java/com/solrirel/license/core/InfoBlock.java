/*
 * Holds an ordered list of formatted text entries and acts as a status source whose message is the
 * common info translation and which always reports itself completed.
 */
package com.solrirel.license.core;

import java.util.List;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Block of text entries shown as common info
 *
 */
@AllArgsConstructor
public class InfoBlock implements LicenseStatusSource {
	
	@Getter
	private List<TextEntry> entries;

	@AllArgsConstructor
	@Getter
	public static class TextEntry {
		private String text;
		/**
		 * Bold and italic are separate flags, so an entry may be both.
		 */
		private boolean bold;
		private boolean italic;
	}

	@Override
	public LocalizedMessage getStatusMessage() {
		return Translation.common_info;
	}

	@Override
	public boolean isCompleted() {
		// Returns true unconditionally, so this block never counts as pending.
		return true;
	}
}
