/*
 * Static helpers for lists and arrays: building numbered labels such as "Item 1" and "Item 2",
 * replacing null strings with blanks, dropping one element from an int array, producing an
 * inclusive int range, and testing a list for any non-null, non-empty element. The methods are
 * independent and keep no state.
 */
package com.solrirel.core;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ArrayUtils {

	/** Decorates an numbered array of strings by a numbered string in the form '[string] [#]'. */
	public static List<String> numberedLabels(com.solrirel.licensing9.LocalizedMessage localizedMessage, int numbers, boolean spaced) {
		// The separator is decided once, so each label is this prefix plus k; a translation "Row"
		// with spacing and numbers 3 yields "Row 1", "Row 2", "Row 3".
		String prefix = localizedMessage.translation() + (spaced ? " " : "");
		return IntStream.range(1, numbers + 1)
                .mapToObj(k -> prefix + k)
                .collect(Collectors.toList());
	}

	public static List<String> numberedLabels(String label, int nrLabels) {
		// Puts a blank between the label and its number.
		return numberedLabels(label, nrLabels, true);
	}

	/** Decorates an numbered array of strings by a numbered string in the form '[string] [#]'. */
	public static List<String> numberedLabels(String label, int nrLabels, boolean inclBlank) {
		// Numbering starts at 1, and a count of zero or less gives an empty list.
		return IntStream.range(1, nrLabels + 1)
                .mapToObj(i -> label + (inclBlank ? " " : "") + i)
                .collect(Collectors.toList());
	}

	public static List<String> nonNullStrings(final String[] values) {
		return Arrays.stream(values)
                .map(val -> val != null ? val : "")
                .collect(Collectors.toList());
	}

	/**
	 * The index must lie in 0..arr.length-1, and an empty array fails on the negative length;
	 * [4,5,6] with index 1 gives [4,6].
	 */
	public static int[] removeIndex(int [] arr, int index) {
		int [] newArray = new int[arr.length - 1];
		System.arraycopy(arr, 0, newArray, 0, index);
		System.arraycopy(arr, index + 1, newArray, index, arr.length - index - 1);
		return newArray;
	}

	public static int[] range(final int startInclusive, final int endInclusive) {
		int[] range = IntStream.rangeClosed(startInclusive, endInclusive).toArray();

		return range;
	}

	public static boolean hasNonEmpty(List<?> listOfObj) {
		// Comparing with "" only matches String elements, so a list holding only nulls and ""
		// returns false.
		for (Object obj : listOfObj) { if (obj != null && !obj.equals("")) { return true; } }
		return false;
	}

}
