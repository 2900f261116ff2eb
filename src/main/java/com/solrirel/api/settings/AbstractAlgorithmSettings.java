/*
 * Algorithm settings base that adds an algorithm id and decorator settings to AbstractSettings;
 * Lombok generates the accessors and an equals that also compares the superclass state.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractAlgorithmSettings extends AbstractSettings implements Settings {

    private String algorithmId;

    private DecoratorSettings decoratorSettings = new DecoratorSettings();

    /**
     * Overwrites both fields from the legacy object, replacing the default decorator settings with
     * ones built by DecoratorSettings.migrate.
     */
    public static void migrate(AbstractAlgorithmSettings abstractSettings, AlgorithmSettings legacyAlgorithm){
        abstractSettings.setAlgorithmId(legacyAlgorithm.getAlgorithmId());
        abstractSettings.setDecoratorSettings(DecoratorSettings.migrate(legacyAlgorithm));
    }
}
