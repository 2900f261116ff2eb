/*
 * Classifies licence key text by whole-string matching, trying the current-generation pattern
 * first and the former one second; anything else gives null. The text must already be upper case
 * with no surrounding spaces, since nothing is normalized here.
 */
package com.solrirel.license;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the form of a licence key text. It tells which kind of key a text is; it makes no key
 * and checks none with a server.
 * <p>
 * The forms: a key of the current generation is a three-letter edition followed by four groups of
 * five letters or digits, all joined by dashes, e.g. {@code PRO-AB12C-3DE45-F6G7H-89JKL}; edition
 * {@code FLT} is a floating key, {@code PRO} and {@code STU} are seat keys, any other edition is
 * another kind of key. A key of the former generation is five groups of five letters or digits
 * joined by dashes; a first letter {@code T} marks a trial key, {@code F} a floating key, anything
 * else a seat key.
 */
public final class LicenseKeys {

	/**
	 * The edition is captured as group 1 for the switch below. Lower case letters or extra
	 * characters make matches() fail.
	 */
	private static final Pattern SOLRIREL4_KEY = Pattern.compile("([A-Z]{3})(-[A-Z0-9]{5}){4}");
	private static final Pattern SOLRIREL3_KEY = Pattern.compile("[A-Z0-9]{5}(-[A-Z0-9]{5}){4}");

	public enum LicenseKeyType {
		SOLRIREL3_TRIAL,
		SOLRIREL3_SEAT,
		SOLRIREL3_FLOATING,
		SOLRIREL4_SEAT,
		SOLRIREL4_FLOATING,
		SOLRIREL4_OTHER
	}

	private LicenseKeys() {
	}

	/**
	 * The kind of key the text is, or null when it has none of the known forms.
	 */
	public static LicenseKeyType detectType(String key) {
		if (key == null) {
			return null;
		}
		// No text can fit both patterns, since current keys are 27 characters long and former keys
		// 29, so the order of the two checks never changes the answer.
		Matcher current = SOLRIREL4_KEY.matcher(key);
		if (current.matches()) {
			switch (current.group(1)) {
				case "FLT":
					return LicenseKeyType.SOLRIREL4_FLOATING;
				case "PRO":
				case "STU":
					return LicenseKeyType.SOLRIREL4_SEAT;
				default:
					return LicenseKeyType.SOLRIREL4_OTHER;
			}
		}
		if (SOLRIREL3_KEY.matcher(key).matches()) {
			// A former key may start with a digit; it then counts as a seat key, like any first
			// character other than T or F.
			switch (key.charAt(0)) {
				case 'T':
					return LicenseKeyType.SOLRIREL3_TRIAL;
				case 'F':
					return LicenseKeyType.SOLRIREL3_FLOATING;
				default:
					return LicenseKeyType.SOLRIREL3_SEAT;
			}
		}
		return null;
	}
}
