/*
 * Dialog for the occupied state, telling the user the license is in use. Its body explains
 * reclaiming the license and has a button that calls resetPassword on the provider returned by
 * RandomServiceProvider.pickRandom. The button bar offers either exiting or entering a new
 * license, depending on which configuration keys are set.
 */
package com.solrirel.license.ui;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.logging.ErrorReporter;

class LicenseInUseDialog extends AbstractLicenseDialog implements Dialog2 {

    public LicenseInUseDialog(LicenseDialog project) {
        super(project, Translation.LicenseDialog_license_is_in_use, DialogState.OCCUPIED);
    }


    @Override
    protected void createButtons() {
        // Manual license key entry is only offered if neither a license key nor a license server is configured;
        // otherwise only exiting the application is offered.
        if (ConfigKey.LICENSE_KEY.isSet() || ConfigKey.LICENSE_SERVER.isSet()) {
            addDangerButton(
                    Translation.common_exit, event -> {
                        try {
                            // System.exit in the finally block runs whether or not Platform.exit
                            // throws, so the process ends with status 0 even after a reported
                            // error.
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorReporter.report(e);
                        } finally {
                            System.exit(0);
                        }
                    });
        } else {
            addDangerButton(Translation.LicenseDialog_enter_new_license, event -> {
                RandomServiceProvider.pickRandom().resetToNoneProvider();
            });
        }
    }

    @Override
    protected Pane createBody() {
        // The reclaim button sits inside the body rather than in the button bar, so it is built by
        // hand and given the accent class directly.
        Button reclaim = new Button(Translation.LicenseDialog_reactivate_license.translation());
        reclaim.getStyleClass().add("accent");
        reclaim.setOnAction(event -> RandomServiceProvider.pickRandom().resetPassword());
        return new VBox(15, TranslationTextKt.toTextFlow(Translation.LicenseDialog_reclaim_license_msg), reclaim);
    }
}
