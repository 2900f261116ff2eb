/*
 * Holds batching options as XML attributes. Lombok generates the accessors, and its equality and
 * hashing also cover the inherited AlgorithmSettings fields.
 */
package com.solrirel.api.legacy.settings.batching;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Deprecated
@Data @EqualsAndHashCode(callSuper = true)
public class BatchAlgorithmSettings extends AlgorithmSettings implements Settings {
  public static final String KEY = "batch.settings";

  /**
   * Starts at 200 on construction, and nothing keeps it positive.
   */
  @Attribute(name = "groupSize") private int groupSize = 200;
  @Attribute(name = "targetFolder") private String targetFolder;
  @Attribute(name = "algorithm") private String algorithm;

}
