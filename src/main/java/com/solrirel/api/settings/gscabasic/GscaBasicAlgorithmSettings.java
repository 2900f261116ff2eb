/*
 * Holds the options for a basic GSCA run: a fixed iteration cap and stop criterion, optional
 * per-indicator initial weights, a strategy deciding whether those weights apply, and a copula
 * flag. The report method renders them as a translated table and collapses the weight list to one
 * line when all weights are equal. lookupInitialWeight resolves the starting weight for one
 * indicator and construct, falling back to 1.0.
 */
package com.solrirel.api.settings.gscabasic;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.api.settings.pls.SchemeMode;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GscaBasicAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    /**
     * Used for bootstrapping; transient, so it is not persisted.
     */
    private transient BootstrappingMethod bootstrappingAmount;
    /**
     * Because this field is final with an initializer, Lombok generates only a getter, and every
     * instance has the same cap.
     */
    private final int maxIterations = 3000;
    private List<IndicatorWeight> initialWeights;
    private final AccuracyLevel stopCriterium = AccuracyLevel.TEN_HIGH_MINUS_7;
    private SchemeMode initialWeightsStrategy = SchemeMode.DEFAULT;
    private boolean varyCopulaByBinaryCategories = true;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        var table = new ReportTableBuilder(Translation.Algorithms_gsca_basic.translation());

        table.addLine(Translation.Report_max_number_of_iterations.translation(), maxIterations);
        table.addLine(Translation.Report_stop_criterion.translation(), stopCriterium);

        // Equal weights share one line. For example, 0.5, 0.5, 0.5 print as a single 0.5, while
        // 0.5, 1.0 list each pair. An empty list prints no weight lines.
        var uniqueWeight = determineUniqueWeightOrNull();
        if (uniqueWeight != null) {
            table.addLine(Translation.Report_initial_weights.translation(), uniqueWeight);
        } else if (initialWeights != null) {
            for (IndicatorWeight weight : initialWeights) {
                table.addLine(String.format(Translation.Report_initial_weight_for_x_y.translation(), weight.getLv(), weight.getMv()), weight.getWeight());
            }
        }

        table.addLine(Translation.PlsAlgorithm_vary_copula_ff.translation(), varyCopulaByBinaryCategories ? Translation.common_yes.translation() : Translation.common_no.translation());

        return table.create();
    }

    /**
     * Keeps the first non-null weight and returns null as soon as a later entry differs by
     * Double.equals. It also returns null for a null or empty list. A null entry after a value
     * counts as a difference.
     */
    private Double determineUniqueWeightOrNull() {
        if (initialWeights == null) {
            return null;
        }
        Double uniqueWeight = null;
        for (IndicatorWeight weight : initialWeights) {
            if (uniqueWeight == null) {
                uniqueWeight = weight.getWeight();
            } else if (!uniqueWeight.equals(weight.getWeight())) {
                return null;
            }
        }

        return uniqueWeight;
    }

    /**
     * Returns 1.0 in three cases: the strategy is DEFAULT, the indicator uses the default weight,
     * or no list is set. Otherwise it returns the first entry whose indicator and construct
     * captions both match and whose weight is non-null and not NaN.
     */
    public double lookupInitialWeight(Construct2 mv, Construct3 lv) {
        if (initialWeightsStrategy == SchemeMode.DEFAULT) {
            return 1.0;
        }

        if (mv.usesDefaultWeight()) {
            return 1.0;
        }

        if (initialWeights == null) {
            return 1.0;
        }

        // If several entries exist for one pair, list order decides, and unusable entries are
        // skipped in favour of later ones.
        return initialWeights.stream()
                .filter(w -> w.getMv().equals(mv.getCaption()) && w.getLv().equals(lv.getCaption()))
                .map(IndicatorWeight::getWeight)
                .filter(Objects::nonNull)
                .filter(q -> !Double.isNaN(q))
                .findFirst()
                .orElse(1.0);
    }

}
