/*
 * Bundles the bootstrapping options as XML attributes on a settings.bootstrapping element, each
 * with a default set at construction; Lombok equality and hashing also cover the inherited
 * AlgorithmSettings fields.
 */
package com.solrirel.api.legacy.settings.bootstrapping;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;
import com.solrirel.api.legacy.settings.BootstrappingMode;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Deprecated
@Data @EqualsAndHashCode(callSuper = true)
@Root(name = "settings.bootstrapping", strict = false)
public final class BootstrappingSettings extends AlgorithmSettings implements Settings {
  public static final String KEY = "bootstrapping.settings";
  @Attribute(name = "samples") private int samples = 500;
  /**
   * The XML library stores enums by constant name, so renaming a constant stops older XML from
   * being read.
   */
  @Attribute(name = "confidenceIntervalMethod") private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BCA;
  /**
   * Held as a plain double with no range check, so a value outside 0 to 1 is kept as given.
   */
  @Attribute(name = "significanceLevel") private double significanceLevel = 0.05d;
  @Attribute(name = "testType") private TestType testType = TestType.TWO_TAILED;
  @Attribute(name = "parallelProcessing") private boolean parallelProcessing = true;
  @Attribute(name = "bootstrappingComplexity") private BootstrappingMode bootstrappingComplexity = BootstrappingMode.BASIC_BOOTSTRAPPING;

}
