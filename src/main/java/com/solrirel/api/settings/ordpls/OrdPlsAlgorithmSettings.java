/*
 * Settings for the ordinal PLS algorithm, which add no fields; the report shows only the
 * translated algorithm title.
 */
package com.solrirel.api.settings.ordpls;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OrdPlsAlgorithmSettings extends AbstractAlgorithmSettings
implements Settings{

	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		// No rows are added, so the table holds only this title.
		ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_ord_pls_algorithm.translation());
		return builder.create();
	}
}
