/*
 * Deprecated PLS algorithm settings read by Simple XML from a pls.settings element, with strict =
 * false so unknown content is ignored. The weighting scheme, data metric, iteration limit and two
 * deprecated fields are required attributes, while stopCriterium and initialWeightsStrategy are
 * optional. After reading, migrate fills those two optional fields from the deprecated values when
 * they are null, so it should run before either is used.
 */
package com.solrirel.api.legacy.settings.pls;

import java.util.List;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Data
@EqualsAndHashCode(callSuper = true)
@Deprecated
@Root(name = "pls.settings", strict = false)
public class PlsAlgorithmSettings extends AlgorithmSettings implements Settings {
    public static final String KEY = "pls.settings";

    @Attribute(name = "weightingScheme")
    private WeightingScheme weightingScheme = WeightingScheme.PATH;

    @Attribute(name = "dataMetric")
    private DataMetric dataMetric = DataMetric.DATA_METRIC_1;

    @Attribute(name = "maxIterations")
    private int maxIterations;

    @Attribute(name = "stopCriterion")
    @Deprecated
    private int stopCriterion;

    @Attribute(name = "useLohmoellerMissingValueStyle")
    @Deprecated
    private boolean useLohmoellerMissingValueStyle;

    @ElementList(name = "initialWeights", required = false, type = InitialWeight.class)
    private List<InitialWeight> initialWeights;

    /**
     * This is a separate field on a separate attribute from the int stopCriterion, which only
     * migrate reads.
     */
    @Attribute(name = "stopCriterium", required = false)
    private StopCriterion stopCriterium;

    @Attribute(name = "initialWeightsStrategy", required = false)
    private InitialWeightsStrategy initialWeightsStrategy;

    // Derives the stop criterion and initial weights strategy from the deprecated fields when they are unset.
    public void migrate() {
        if (this.stopCriterium == null) {
            // An int that matches no constant, such as 0 or 12, falls back to TEN_HIGH_MINUS_7,
            // while 3 gives TEN_HIGH_MINUS_3.
            this.stopCriterium = StopCriterion.getByValue(this.stopCriterion);
        }

        if (this.initialWeightsStrategy == null) {
            // The Lohmoeller flag wins over the weight list even when some weights differ from
            // 1.0.
            if (this.useLohmoellerMissingValueStyle) {
                this.initialWeightsStrategy = InitialWeightsStrategy.LOHMOELLER;
            } else {
                // One weight other than 1.0 makes it INDIVIDUAL; all 1.0, an empty or no list gives
                // DEFAULT.
                boolean isIndividual = this.initialWeights != null && this.initialWeights.stream().filter(it -> it.getWeight() != 1.0d).count() > 0;
                this.initialWeightsStrategy = isIndividual
                        ? InitialWeightsStrategy.INDIVIDUAL
                        : InitialWeightsStrategy.DEFAULT;
            }
        }
    }
}
