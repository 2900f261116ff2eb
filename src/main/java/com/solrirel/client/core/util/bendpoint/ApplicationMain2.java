package com.solrirel.client.core.util.bendpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class ApplicationMain2 {

	private static List<String> greekNames = new ArrayList<>();
	static {
		greekNames.add("Alpha");
		greekNames.add("Beta");
		greekNames.add("Gamma");
		greekNames.add("Delta");
		greekNames.add("Epsilon");
		greekNames.add("Zeta");
		greekNames.add("Eta");
		greekNames.add("Theta");
		greekNames.add("Iota");
		greekNames.add("Kappa");
		greekNames.add("Lambda");
		greekNames.add("My");
		greekNames.add("Ny");
		greekNames.add("Xi");
		greekNames.add("Omicron");
		greekNames.add("Pi");
		greekNames.add("Rho");
		greekNames.add("Sigma");
		greekNames.add("Tau");
		greekNames.add("Ypsilon");
		greekNames.add("Phi");
		greekNames.add("Chi");
		greekNames.add("Psi");
		greekNames.add("Omega");
	}

	/**
	 * Picks a new name. Returns the longest common prefix of the given names if it
	 * is long enough; otherwise the first Greek letter name that is not yet used by
	 * a variable of the document ( alpha beta gamma ... ).
	 */
	public static String pickUniqueName(ModelDocument doc, List<String> names) {
		if (names != null) {
			int beginRange = names.stream().mapToInt(String::length).min().orElse(0);
			int endRange = names.stream().mapToInt(String::length).max().orElse(0);

			int sharedLength = 0;
			for (int i = beginRange; i >= 1; i--) {
				int len = i;
				Set<String> set = names.stream().map(v -> v.substring(0, len)).collect(Collectors.toSet());
				if (set.size() == 1) {
					Iterator<String> iterator = set.iterator();

					String str = iterator.next();

					sharedLength = str.length();

					boolean isGreekNamesAllowed = (sharedLength > 3 || endRange < 5);// avoid very short prefixes unless all names are short

					if (isGreekNamesAllowed)
						return str;
				}

			}
		}

		Set<String> allUsedNames = doc.getVariables().stream().map(ModelNode::getName).collect(Collectors.toSet());
		for (String greek : greekNames) {
			if (!allUsedNames.contains(greek)) {
				return greek;
			}
		}
		return "";
	}
}
