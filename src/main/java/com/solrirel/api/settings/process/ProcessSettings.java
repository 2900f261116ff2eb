/*
 * Holds whether control variables are considered and which DataMetric to use for a simple path
 * analysis, and renders both as a translated report table. Lombok supplies the accessors and an
 * equals that includes the superclass fields, while toString is written out by hand.
 */
package com.solrirel.api.settings.process;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class ProcessSettings extends AbstractAlgorithmSettings implements Settings {

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {

        final ReportTableBuilder builder = new ReportTableBuilder(
                Translation.Algorithms_simple_path_analysis.translation());

        // The row value here is the DataMetric constant itself, and its toString gives the
        // translated label.
        builder.addLine(Translation.Report_data_metric.translation(), dataMetric);
        builder.addLine(Translation.Report_consider_control_variables.translation(), considerControlVariables);

        return builder.create();
    }
    public static final String KEY = "process.settings";

    /**
     * By default control variables are included and the data stay unstandardized.
     */
    private boolean considerControlVariables = true;
    private DataMetric dataMetric = DataMetric.UNSTANDARDIZED;

    /**
     * Only the two fields of this class are printed; superclass state is left out, and the label
     * reads ProcessAlgorithmSettings.
     */
    @Override
    public String toString() {
        return "ProcessAlgorithmSettings(considerControlVariables=" + isConsiderControlVariables() + ", dataMetric="
                + getDataMetric() + ")";
    }
}
