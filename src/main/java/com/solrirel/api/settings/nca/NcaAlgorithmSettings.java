/*
 * Holds the NCA setting for how many steps the bottleneck tables use, and renders it as a
 * translated report table with one row under the NCA title.
 */
package com.solrirel.api.settings.nca;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the getter and setter for numberOfSteps, and equality also compares the
 * inherited settings fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NcaAlgorithmSettings extends AbstractAlgorithmSettings 
implements Settings{

	public static final String KEY = "nca.settings";
	
	/**
	 * Default of 10 steps, used until a setter changes it.
	 */
	private int numberOfSteps = 10;
	
	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_necessary_condition_analysis_nca.translation());
		builder.addLine(Translation.AlgorithmDialog_number_of_steps_for_bottleneck_tables.translation(), numberOfSteps);
		return builder.create();
	}
	
}
