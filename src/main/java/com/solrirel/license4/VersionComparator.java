/*
 * Compares dotted versions as integers after removing the dots, so "1.2.3" becomes 123; a null or
 * unparsable version counts as lower.
 */
package com.solrirel.license4;

public class VersionComparator {

	public static boolean isVersionLower(String current, String target) {
		try {
			return Integer.parseInt(current.replaceAll("\\.", "")) < Integer.parseInt(target.replaceAll("\\.", ""));
		} catch (Exception e) {
			return true;
		}
	}
}
