package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import com.solrirel.api.settings.ScaleType;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.integrity3.NumberFormats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RecordGrouper {

	private static int maxValuesPerRecord = 100;
	
	public static Map<String, List<String>> groupValuesByName(List<ZentitleProvider> dataset) {

		Map<String, List<String>> values = new LinkedHashMap<>();

		dataset.stream().sorted((o1, o2) -> o1.getName().compareTo(o2.getName()))
				.forEach(data -> {

					List<String> val = new ArrayList<>();

					List<String> strValues = null;
					
					if (data.getType() == ScaleType.NONE) {
						strValues = data.getTopCategories();
					} else {
						strValues = data.getSampleValues().stream()
								.limit(maxValuesPerRecord)
								.sorted().map(d -> {
							if (NumberFormats.isWholeNumber(d)) {
								return "" + d.intValue();
							}
							return NumberFormats.format(d);
						}).collect(Collectors.toList());
					}

					

					values.put(data.getName(), strValues);

				});
		return values;

	}
	
}
