/*
 * Loads the `texts.messages` resource bundle for a language's locale and feeds every entry into
 * `Translation`, after first clearing all existing translations. Once the bundle is consumed,
 * `Translation` fills any entry the bundle did not set with its default value. The names of those
 * entries are then printed to standard error.
 */
package com.solrirel.crypto;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;

import com.solrirel.license4.KeyboardLayout;
import com.solrirel.license4.Language;
import com.solrirel.licensing9.Translation;

public class BundleTranslationLoader implements KeyboardLayout {
	/**
	 * Created eagerly when the class loads, so `getInstance` always hands out this same object.
	 */
	private static KeyboardLayout instance = new BundleTranslationLoader();
	
	public static KeyboardLayout getInstance() {
		return instance;
	}
	
	private BundleTranslationLoader() {
	}

	@Override
	public void apply(Language language) {
		ResourceBundle bundle = ResourceBundle.getBundle("texts.messages", language.getLocale());
		Enumeration<String> keys = bundle.getKeys();
		// Resetting before the loop means keys absent from this bundle get defaults below instead
		// of keeping the previous language's text.
		Translation.resetAllTranslations();
		
		Map<String, List<ImmutablePair<String, String>>> all = new HashMap<>();
		
		while (keys.hasMoreElements()) {
			String keyWithPrefix = keys.nextElement();
			String translation = bundle.getString(keyWithPrefix);
			if(Translation.updateTranslation(keyWithPrefix, translation)) {
				Pattern pattern = Pattern.compile("([^_]+)_(.*)");
				Matcher matcher = pattern.matcher(keyWithPrefix);
			
				if (matcher.matches()) {
					String scope = matcher.group(1);
					String key = matcher.group(2);
					
					if (!all.containsKey(scope)) {
						all.put(scope, new ArrayList<>());
					}
					List<ImmutablePair<String, String>> list = all.get(scope);
					list.add(new ImmutablePair<String, String>(key, translation));
				}
			}
			
		}
		
		// The returned list holds every translation the bundle did not set. Each one is printed in
		// the bundle's key=value form with an empty value.
		List<Translation> missingTranslations = Translation.fillMissingTranslationsWithDefaultValues();
		if(!missingTranslations.isEmpty()) {
			System.err.println("Missing translations. Müssen vor Release ergänzt werden.");
			missingTranslations.forEach(t -> {
				System.err.println(t.name() + "=");
			});
		}
		
		return;		
	}
}
