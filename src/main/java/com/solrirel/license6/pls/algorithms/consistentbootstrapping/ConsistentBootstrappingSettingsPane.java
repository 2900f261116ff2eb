/*
 * Supplies the settings page for consistent bootstrapping. createSettings fetches or creates the
 * settings stored on the model file settings. addControls casts them and passes them to
 * applySettings, which adds no controls, so the page offers no options.
 */
package com.solrirel.license6.pls.algorithms.consistentbootstrapping;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrappingc.ConsistentBootstrappingSettings;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;

/**
 * Algorithm for AlgorithmType.BOOTSTRAPPINGC. Its settings live in the model file's bootstrappingc
 * slot.
 */
public class ConsistentBootstrappingSettingsPane
        extends DataSettingsDialog {

    public ConsistentBootstrappingSettingsPane() {
        super(AlgorithmType.BOOTSTRAPPINGC);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * Creates the settings only when none exist and stores them on the model file settings, so
     * later calls return that same instance.
     */
    protected ConsistentBootstrappingSettings getOrCreateSettings(ModelFileSettings settings, ModelInfo modelInfo) {
        // modelInfo plays no part; only the null check on the stored settings decides whether new
        // ones are made.
        if (settings.getBootstrappingcAlgorithmSettings() == null) {
            settings.setBootstrappingcAlgorithmSettings(new ConsistentBootstrappingSettings());
        }
        // Read back through the getter, so the caller always receives the object the model file
        // settings hold.
        return settings.getBootstrappingcAlgorithmSettings();
    }

    /**
     * Applies nothing and leaves the view unchanged.
     */
    protected void applySettings(AlgorithmOptionsView algorithmView, ModelInfo modelInfo, ConsistentBootstrappingSettings abstractSettings) {
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings settings, ModelInfo modelInfo) {
        // createSettings and addControls rely on each other: this returns only
        // ConsistentBootstrappingSettings, the type the cast in addControls needs.
        return this.getOrCreateSettings(settings, modelInfo);
    }

    /**
     * Forwards to the typed overload. The cast throws ClassCastException for any other settings
     * type.
     */
    @Override
    protected void addControls(AlgorithmOptionsView algorithmView, ModelInfo modelInfo, AbstractSettings abstractSettings) {
        applySettings(algorithmView, modelInfo, (ConsistentBootstrappingSettings) abstractSettings);
    }
}
