/*
 * Settings for the ordinal bootstrapping algorithm, which add no fields of their own; their report
 * table carries only the translated algorithm title.
 */
package com.solrirel.api.settings.ordbootstrapping;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OrdBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings 
implements Settings{
	
	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		// With no addLine calls, the table created here has a title and no rows.
		ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_ord_bootstrapping_algorithm.translation());
		return builder.create();
	}
}
