/*
 * Holds settings for the PCA algorithm and adds no fields to AbstractAlgorithmSettings. Its report
 * table is just a translated title, and its toString is a fixed text.
 */
package com.solrirel.api.settings.plspca;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlspcaAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    /**
     * Fixed key string that identifies this settings type.
     */
    public static final String KEY = "pca.settings";

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        return new ReportTableBuilder(Translation.Report_pca_algorithm.translation())
                .create();
    }

    /**
     * The text is fixed, so base-class values never appear in it.
     */
    @Override
    public String toString() {
        return "PlsPcaAlgorithmSettings()";
    }

}
