/*
 * Binds the permutation section of the old settings XML: the run count, test type, significance
 * level, parallel flag and the two groups compared. These come on top of the inherited algorithm
 * attributes, which equality also includes.
 */
package com.solrirel.api.legacy.settings.permutation;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;
import com.solrirel.api.legacy.settings.GroupSettings;
import com.solrirel.api.legacy.settings.bootstrapping.TestType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * @deprecated
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class PermutationSettings extends AlgorithmSettings implements Settings {
    /**
     * The section key. This class carries no Root annotation, so no element name has to match it.
     */
    public static final String KEY = "permutation.settings";

    /**
     * Default of 1000 permutation runs. A larger count raises run time roughly in proportion.
     */
    @Attribute(name = "samples")
    private int samples = 1000;

    /**
     * Starts as TWO_TAILED; a value read from a file replaces it.
     */
    @Attribute(name = "testType")
    private TestType testType = TestType.TWO_TAILED;

    /**
     * Given as a fraction, so 0.05 means 5 percent.
     */
    @Attribute(name = "significanceLevel")
    private double significanceLevel = 0.05;

    /**
     * Starts as true; a value read from a file replaces it.
     */
    @Attribute(name = "parallelProcessing")
    private boolean parallelProcessing = true;

    /**
     * Both groups are required elements, so a file missing either fails to load.
     */
    @Element(name = "groupA", type = GroupSettings.class, required = true)
    private GroupSettings groupA;

    /**
     * groupA and groupB are independent objects, and nothing in this class checks that they
     * differ.
     */
    @Element(name = "groupB", type = GroupSettings.class, required = true)
    private GroupSettings groupB;
}
