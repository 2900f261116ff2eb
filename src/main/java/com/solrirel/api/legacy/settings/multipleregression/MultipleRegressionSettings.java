/*
 * Binds the multiple regression section of the old settings XML, adding intercept, significance
 * level and test type to the inherited algorithm attributes. Unlike the other sections, it uses
 * the default strict Root, so an unknown attribute or element makes loading fail. Equality
 * includes the inherited attributes.
 */
package com.solrirel.api.legacy.settings.multipleregression;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;
import com.solrirel.api.legacy.settings.bootstrapping.TestType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * @deprecated
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
@Root(name = "multipleregression.settings")
public class MultipleRegressionSettings extends AlgorithmSettings implements Settings {
    /**
     * Same text as the Root name above, and both should be changed together.
     */
    public static final String KEY = "multipleregression.settings";


    /**
     * Defaults to fitting an intercept unless the attribute says false.
     */
    @Attribute(name = "withIntercept")
    private boolean withIntercept = true;

    /**
     * Given as a fraction, so 0.05 means a 5 percent level.
     */
    @Attribute(name = "significanceLevel")
    private double significanceLevel = 0.05;

    /**
     * TestType comes from the bootstrapping settings package, which the permutation section
     * shares.
     */
    @Attribute(name = "testType")
    private TestType testType = TestType.TWO_TAILED;
}
