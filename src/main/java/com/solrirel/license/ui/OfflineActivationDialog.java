/*
 * Lets the user activate a known license key offline by pasting text obtained elsewhere into a
 * text area. The text area and the submit button share licenseInput: typing fills it, and the
 * button stays disabled while it is empty. Submitting stores the key with the pasted text and then
 * applies the key. A ProviderException puts its message in errorMessage for the error label and
 * empties the input, which disables submit again until new text is entered.
 */
package com.solrirel.license.ui;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.ProviderException;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;

/**
 *  Dialog that activates the given license key offline with the text entered by the user.
 */
class OfflineActivationDialog extends AbstractLicenseDialog implements Dialog2 {

    private String licenseKey;

    /**
     * Two-way bound to the text area in createBody(), and drives the submit button's disabled
     * state.
     */
    private StringProperty licenseInput = new SimpleStringProperty();

    /**
     * Shown through the error label; set to null at the start of every submit.
     */
    private StringProperty errorMessage = new SimpleStringProperty();

    public OfflineActivationDialog(LicenseDialog licenseDialog, String key, String offlineText) {
        super(licenseDialog, Translation.offline_activation, DialogState.NEUTRAL);
        this.licenseKey = key;
    }

    @Override
    protected Pane createBody() {
        VBox vbox = new VBox(10);
        TextArea textArea = new TextArea();
        textArea.textProperty().bindBidirectional(licenseInput);
        textArea.setWrapText(true);
        textArea.setPromptText(Translation.LicenseDialog_license_key.translation());
        textArea.setPrefWidth(300);
        textArea.setPrefHeight(180);
        vbox.getChildren().add(new VBox(8, TranslationTextKt.toLinkTextFlow(Translation.offline_activation_portal_ff, "https://www.vendor.example/offline-activation"), textArea));
        vbox.getChildren().add(ControlFactory.createErrorLabel(errorMessage, CellTag.DANGER));

        return vbox;
    }

    @Override
    protected void createButtons() {
        addAccentButton(Translation.common_submit, actionEvent -> {
            try {
                errorMessage.set(null);
                // Credentials for the key are stored first so that applying the key afterwards can
                // use them.
                RandomServiceProvider.pickRandom().storeCredentials(licenseKey, licenseInput.get());
                RandomServiceProvider.pickRandom().applyLicenseKey(licenseKey);
            } catch(ProviderException ex) {
                errorMessage.set(ex.getMessage());
                // Emptying the input also disables submit through the isEmpty() binding.
                licenseInput.set(null);
            }
        }).disableProperty().bind(licenseInput.isEmpty());
        addButton(Translation.common_back, actionEvent -> {
            // Returns to the previous dialog and consumes the event so it goes no further.
            project.back();
            actionEvent.consume();
        });
    }

}
