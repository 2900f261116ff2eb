/*
 * Holds the data-preparation settings (missing-value algorithm, selected case groups, a skip flag,
 * a model name and a weighting vector), with Lombok-generated accessors and an equality check that
 * also covers the superclass fields. The static migrateFrom method turns a legacy DataSettings
 * object into this form.
 */
package com.solrirel.api.settings;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import com.solrirel.LicenseArgumentException;
import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class DataSettings extends AbstractSettings implements Settings {
  /**
   * NONE is the default, so a new instance, or one migrated from null, has no missing-value
   * handling.
   */
  private MissingValueAlgorithm algorithm = MissingValueAlgorithm.NONE;
  /**
   * This starts as an empty set, so a legacy object with null groups still gives an empty set
   * rather than null.
   */
  private Set<CaseGroup> selectedGroups = new HashSet<>();
  private boolean skipCompleteDataset;
  private String modelName;
  private String weightingVector;


  @Override
  public Triple<String, String, String> getHumanReadableSettings() {
    throw new LicenseArgumentException();
  }

  public static DataSettings migrateFrom(com.solrirel.api.legacy.settings.DataSettings algorithmSettings) {
    var settings = new DataSettings();

    // A null legacy object returns the defaults: algorithm NONE, no groups, skipCompleteDataset
    // false, and null model name and weighting vector.
    if (algorithmSettings == null) return settings;
    settings.setAlgorithm(EnumMigrator.migrateEnum(MissingValueAlgorithm.class, algorithmSettings.getAlgorithm()));
    // Each legacy group goes through CaseGroup.migrateFrom into a set, so groups that convert to
    // equal values collapse into one entry.
    if (algorithmSettings.getSelectedGroups() != null)
      settings.setSelectedGroups(algorithmSettings.getSelectedGroups().stream().map(CaseGroup::migrateFrom).collect(Collectors.toSet()));
    settings.setSkipCompleteDataset(algorithmSettings.isSkipCompleteDataset());
    settings.setModelName(algorithmSettings.getModelName());
    settings.setWeightingVector(algorithmSettings.getWeightingVector());

    return settings;
  }
}
