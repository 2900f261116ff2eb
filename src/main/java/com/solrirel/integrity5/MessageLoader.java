/*
 * Builds a constant-to-label map in two passes. First come the keys of the language's bundle that
 * valueOf accepts; then every constant still missing gets its own name. putIfAbsent keeps bundle
 * texts ahead of that fallback.
 */
package com.solrirel.integrity5;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import com.solrirel.license4.Language;

/**
 * Loads the labels of an enum from the resource bundle {@code texts.<name>} of a language. Each key
 * of the bundle is a constant name; a constant without a text gets its own name as label, as the
 * texts of {@link com.solrirel.licensing9.Translation} do.
 */
final class MessageLoader {

	private MessageLoader() {
	}

	/**
	 * @param bundleName the bundle under {@code texts}, e.g. "algorithms"
	 * @param language   the language whose bundle is read (falling back to the base bundle)
	 * @param valueOf    turns a key into its constant; keys naming no constant are skipped
	 * @param values     all constants, so that each one gets a label
	 */
	static <E extends Enum<E>> Map<E, String> load(String bundleName, Language language, Function<String, E> valueOf,
			E[] values) {
		Map<E, String> labels = new HashMap<>();
		// ResourceBundle.getBundle throws MissingResourceException when no bundle of that name
		// exists, and getKeys also lists keys inherited from parent bundles.
		ResourceBundle bundle = ResourceBundle.getBundle("texts." + bundleName, language.getLocale());
		Enumeration<String> keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			try {
				// Enum valueOf functions throw IllegalArgumentException for an unknown name;
				// catching it per key keeps one stale key from stopping the whole load.
				labels.put(valueOf.apply(key), bundle.getString(key));
			} catch (IllegalArgumentException unknownKey) {
				// a text for a constant that no longer exists
			}
		}
		for (E value : values) {
			labels.putIfAbsent(value, value.name());
		}
		return labels;
	}
}
