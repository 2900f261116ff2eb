package com.solrirel.integrity5;

import java.util.Map;

import com.solrirel.license4.Language;

public enum ImportError implements DisplayNamed {
	OUT_OF_MEMORY, CSV_FORMAT, IO, NOT_LICENSED;

	@Override
	public String getDisplayName() {
		return messages.get(this);
	}

	public static void loadMessages(Language dx) {
		messages = MessageLoader.load("importerrors", dx, ImportError::valueOf, values());
	}
	
	static Map<ImportError, String> messages;
}
