/*
 * Keeps one reader per XML element type in a static EnumMap shared by all callers. register makes
 * a reader through XmlTagType.newReader, and get returns it or null.
 */
package com.solrirel.codesigning;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one reader per XML element type. The readers keep no state between elements, so one
 * instance serves every element of its type.
 */
final class EditPartRegistry {

	private static final Map<XmlTagType, ElementReader<?>> READERS = new EnumMap<>(XmlTagType.class);

	private EditPartRegistry() {
	}

	/** Makes the reader of the given type, unless it is there already. */
	static synchronized void register(XmlTagType type) {
		// computeIfAbsent keeps the first reader, so registering a type again does not replace it.
		READERS.computeIfAbsent(type, XmlTagType::newReader);
	}

	static synchronized ElementReader<?> get(XmlTagType type) {
		return READERS.get(type);
	}
}
