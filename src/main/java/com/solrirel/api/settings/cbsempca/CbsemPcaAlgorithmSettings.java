/*
 * Settings for the PCA algorithm, which has no options beyond those inherited from
 * AbstractAlgorithmSettings; its report table holds only a translated title.
 */
package com.solrirel.api.settings.cbsempca;

import static com.solrirel.licensing9.Translation.Report_pca_algorithm;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CbsemPcaAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "pca.settings";

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        var table = new ReportTableBuilder(Report_pca_algorithm.translation());
        // No addLine calls are made, so the created table has a heading and no rows.
        return table.create();
    }

}
