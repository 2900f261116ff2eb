/*
 * Stores one decorator id per navigation node type, plus a path-weighting mode.
 * getActiveDecorationId and setActiveDecorationId switch on NavigationNodeType to read or write
 * the matching field, so callers can reach the fields by node type. migrate builds an instance
 * from legacy AlgorithmSettings. Lombok generates accessors, toString and equality over all
 * fields.
 */
package com.solrirel.api.settings;

import com.solrirel.LicenseArgumentException;
import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class DecoratorSettings implements Settings {
  private String innerModelDecoratorId;
  private String outerModelDecoratorId;
  private String indicatorDecoratorId;
  private String independentDecoratorId;
  private String dependentDecoratorId;
  private String constructDecoratorId;
  private String correlationsDecoratorId;
  private String errorTermDecoratorId;
  private ResultNavigationMode pathWeighting;

  /**
   * Returns the id for the given type, which is null if it was never set. Any type outside the
   * eight listed cases throws LicenseArgumentException, and a null type throws
   * NullPointerException at the switch.
   */
  public String getActiveDecorationId(NavigationNodeType type) {
    return switch (type) {
      case CONSTRUCT         -> constructDecoratorId;
      case INDICATOR         -> indicatorDecoratorId;
      case INNER_MODEL       -> innerModelDecoratorId;
      case OUTER_MODEL       -> outerModelDecoratorId;
      case INDEPENDENT       -> independentDecoratorId;
      case DEPENDENT         -> dependentDecoratorId;
      case CORRELATIONS      -> correlationsDecoratorId;
      case ERROR_TERM        -> errorTermDecoratorId;
      default                -> throw new LicenseArgumentException();
    };
  }

  /**
   * This mirrors getActiveDecorationId with the same eight cases and the same exception for other
   * types. A new decorator field needs a case in both switches, or one side will throw for it.
   */
  public void setActiveDecorationId(NavigationNodeType type, String decoratorId) {
    switch (type) {
      case CONSTRUCT         ->  constructDecoratorId = decoratorId;
      case INDICATOR         ->  indicatorDecoratorId = decoratorId;
      case INNER_MODEL       ->  innerModelDecoratorId = decoratorId;
      case OUTER_MODEL       ->  outerModelDecoratorId = decoratorId;
      case INDEPENDENT       ->  independentDecoratorId = decoratorId;
      case DEPENDENT         ->  dependentDecoratorId = decoratorId;
      case CORRELATIONS      ->  correlationsDecoratorId = decoratorId;
      case ERROR_TERM        ->  errorTermDecoratorId = decoratorId;
      default                -> throw new LicenseArgumentException();
    }
  }

  /**
   * legacySettings is dereferenced directly, so it must not be null. Only six ids are copied. The
   * correlations id is set to null, the error-term id keeps its default of null, and the path
   * weighting is converted through EnumMigrator.
   */
  public static DecoratorSettings migrate(AlgorithmSettings legacySettings) {
    var settings = new DecoratorSettings();
    settings.setConstructDecoratorId(legacySettings.getConstructDecoratorId());
    settings.setDependentDecoratorId(legacySettings.getDependentDecoratorId());
    settings.setIndependentDecoratorId(legacySettings.getIndependentDecoratorId());
    settings.setIndicatorDecoratorId(legacySettings.getIndicatorDecoratorId());
    settings.setInnerModelDecoratorId(legacySettings.getInnerModelDecoratorId());
    settings.setOuterModelDecoratorId(legacySettings.getOuterModelDecoratorId());
    settings.setCorrelationsDecoratorId(null);
    settings.setPathWeighting(EnumMigrator.migrateEnum(ResultNavigationMode.class, legacySettings.getPathWeighting()));
    return settings;
  }
}
