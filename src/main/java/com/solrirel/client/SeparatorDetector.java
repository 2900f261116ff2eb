package com.solrirel.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.solrirel.api.settings.Separator2;

public class SeparatorDetector {
	public static Separator2 detect(String sampleSvg) {
	    // in the separators' order, so that the stable sort below breaks ties by it
	    Map<Separator2, Integer> counts = new EnumMap<>(Separator2.class);

	    for (Separator2 sep : Separator2.values()) {
	        // split treats getSeparator() as a regex and drops trailing empty pieces; text without
	        // the separator still yields 1.
	        int splits = sampleSvg.split(sep.getSeparator()).length;
	        counts.put(sep, splits);
	    }

	    // Sort by split count descending (more splits = better match)
	    List<Map.Entry<Separator2, Integer>> sorted = counts.entrySet().stream()
	            .sorted((a, b) -> -Integer.compare(a.getValue(), b.getValue()))
	            .collect(Collectors.toList());

	    // Prefer the runner-up if comma is the best match by fewer than 2 splits
	    Map.Entry<Separator2, Integer> best = sorted.get(0);
	    Map.Entry<Separator2, Integer> second = sorted.get(1);

	    // Example: comma 6 pieces and runner-up 5 gives the runner-up; at comma 7 comma wins.
	    if (best.getKey() == Separator2.COMMA && (best.getValue() - second.getValue() < 2)) {
	        return second.getKey();
	    }

	    return best.getKey();
	}

}
