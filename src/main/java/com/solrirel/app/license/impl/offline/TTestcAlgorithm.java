/*
 * Settings dialog bound to AlgorithmType.MGAC that keeps its TTestcAlgorithmSettings inside the
 * model file settings, adds no option controls, and reports itself invalid.
 */
package com.solrirel.app.license.impl.offline;

import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ttestc.TTestcAlgorithmSettings;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

public class TTestcAlgorithm extends DataSettingsDialog<TTestcAlgorithmSettings> {
    public TTestcAlgorithm() {
        // This algorithm is tied to AlgorithmType.MGAC.
        super(AlgorithmType.MGAC);
    }

    @Override
    protected TTestcAlgorithmSettings createSettings(ModelFileSettings settings, ModelInfo modelInfo) {
        // Creates and stores settings on first use, so later calls return the same object held by
        // the model file settings.
        if (settings.getTTestcAlgorithmSettings() == null) {
            settings.setTTestcAlgorithmSettings(new TTestcAlgorithmSettings());
        }
        return settings.getTTestcAlgorithmSettings();
    }

    protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, TTestcAlgorithmSettings settings) {
    }

    @Override
    public boolean isValid() {
        // Fixed at false regardless of the settings.
        return false;
    }
}
