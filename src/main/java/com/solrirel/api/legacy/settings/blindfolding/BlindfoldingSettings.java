/*
 * Carries one integer option, omissionDistance, as an XML attribute that defaults to 7 on
 * construction; Lombok equality also weighs the inherited AlgorithmSettings fields.
 */
package com.solrirel.api.legacy.settings.blindfolding;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Deprecated
@Data @EqualsAndHashCode(callSuper = true)
public final class BlindfoldingSettings extends AlgorithmSettings implements Settings {
  public static final String KEY = "blindfolding.settings";
  @Attribute(name = "omissionDistance") private int omissionDistance = 7;
}
