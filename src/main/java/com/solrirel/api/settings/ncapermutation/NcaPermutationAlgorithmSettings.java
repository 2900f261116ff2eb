/*
 * Holds the options of the NCA permutation test (sample count, significance level, parallel
 * execution, per-sample output and seed type) and renders them as a translated report table.
 * Lombok supplies accessors and an equality check that also covers the inherited fields.
 */
package com.solrirel.api.settings.ncapermutation;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class NcaPermutationAlgorithmSettings extends AbstractAlgorithmSettings 
implements Settings{

	public static final String KEY = "ncapermutation.settings";

	/**
	 * Defaults: 5000 permutation samples, tested at the 0.05 level, run in parallel with a fixed
	 * seed.
	 */
	private int samples = 5000;
	private double significanceLevel = 0.05;
	private boolean parallelProcessing = true;
	private boolean resultsPerSample = false;
	private SeedType seedType = SeedType.FIXED;
	
	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		// Rows are added in this order, so the report lists them as written here, not in field
		// order.
		ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_nca_permutation.translation());
		builder.addLine(Translation.Report_generate_results_per_sample.translation(), resultsPerSample);
		builder.addLine(Translation.Report_parallel_processing.translation(), parallelProcessing);
		builder.addLine(Translation.Report_significance_level.translation(), significanceLevel);
		builder.addLine(Translation.Report_samples.translation(), samples);
		builder.addLine(Translation.Report_seed.translation(), seedType.toString());
		return builder.create();
	}
	
}
