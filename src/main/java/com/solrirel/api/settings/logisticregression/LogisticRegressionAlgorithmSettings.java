/*
 * Holds the user-adjustable options for a logistic regression run, with defaults, and renders them
 * as a translated report table through ReportTableBuilder. Lombok generates the accessors, and
 * equality also compares the inherited base settings.
 */
package com.solrirel.api.settings.logisticregression;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class LogisticRegressionAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "logisticregression.settings";
    private double significanceLevel = 0.05;
    private TailType testType = TailType.TWO_TAILED;
    /**
     * Stop criterion that is paired with maxIterations below. Both keep these defaults until a
     * setter changes them, and the defaults are what the report shows.
     */
    private AccuracyLevel stopCriterium = AccuracyLevel.TEN_HIGH_MINUS_5;
    private int maxIterations = 1000;
    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_logistic_regression.translation());
        builder.addLine(Translation.Report_significance_level.translation(), significanceLevel);
        builder.addLine(Translation.Report_test_type.translation(), testType);

        // Rows appear in the report in this order, so the iteration cap is listed before the stop
        // criterion even though the fields are declared the other way round.
        builder.addLine(Translation.Report_maximum_iterations.translation(), maxIterations);
        builder.addLine(Translation.Report_stop_criterion.translation(), stopCriterium);
        return builder.create();
    }
}
