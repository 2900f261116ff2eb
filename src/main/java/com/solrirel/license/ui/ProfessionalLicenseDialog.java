/*
 * Lets the user choose between activating a license key and connecting to a license server, and
 * enables submit only for valid input. Two radio buttons in one toggle group write the chosen
 * ActivationMode into mode, and each mode enables only its own input box. Listeners on mode,
 * licenseKey and serverAddress rerun isValidInput() on each change, which both sets submitEnabled
 * and fills keyError or serverError for the error labels. Submit then sends the key or the server
 * address to a provider depending on mode.
 */
package com.solrirel.license.ui;

import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseKeys;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;

/**
 *  Dialog to activate a professional license, either with a license key
 *  or via a local license server.
 */
class ProfessionalLicenseDialog extends AbstractLicenseDialog implements Dialog2 {

    /**
     * The whole string must match: host letters, digits, dots or hyphens, a colon, then port
     * digits. "license.local:8080" passes; "license.local" and "license.local:" fail.
     */
    private static Pattern SERVER_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9.-]+:[0-9]+");

    /**
     * Starts false and changes only when a listener reruns isValidInput(), so submit stays
     * disabled until the first edit or mode change.
     */
    private BooleanProperty submitEnabled = new SimpleBooleanProperty(false);

    /**
     * keyError and serverError are reset to null at the start of every validation, so at most one
     * of them holds a message.
     */
    private StringProperty keyError = new SimpleStringProperty();

    private StringProperty serverError = new SimpleStringProperty();

    /**
     * Lombok generates the constructor that takes each constant's label.
     */
    @AllArgsConstructor
    enum ActivationMode  {
        KEY(Translation.LicenseDialog_enter_a_license_key),

        SERVER(Translation.LicenseDialog_connect_to_a_local_license_server);

        private LocalizedMessage label;

        /**
         * Builds the radio button for this constant; it starts selected when mode already holds
         * this constant.
         */
        public RadioButton createRadioButton(ToggleGroup group, ObjectProperty<ActivationMode> activationMode) {
            RadioButton radioButton = new RadioButton(label.translation());
            radioButton.setToggleGroup(group);
            radioButton.setSelected(this.equals(activationMode.get()));
            // Selecting this button writes this constant into the shared mode property;
            // deselection is left to the group listener.
            radioButton.selectedProperty().addListener((arg0, arg1, arg2) -> {
                if(arg2) {
                    activationMode.setValue(this);
                }
            });
            // Each call adds another listener to the group; it copies the newly selected toggle's
            // user data into mode, or null when no toggle is selected.
            group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

                @Override
                public void changed(ObservableValue<? extends Toggle> arg0, Toggle arg1, Toggle arg2) {
                    if(arg2 != null) {
                        activationMode.set((ActivationMode) arg2.getUserData());
                    } else {
                        activationMode.set(null);
                    }
                }
            });
            return radioButton;
        }

    };

    /**
     * Starts as KEY, so the key radio button is selected and the server box disabled when the body
     * is built.
     */
    private ObjectProperty<ActivationMode> mode = new SimpleObjectProperty<>(ActivationMode.KEY);

    private StringProperty licenseKey = new SimpleStringProperty();

    private StringProperty serverAddress = new SimpleStringProperty();

    public ProfessionalLicenseDialog(LicenseDialog licenseDialog) {
        super(licenseDialog,
              Translation.LicenseDialog_activate_professional_license,
              DialogState.NEUTRAL);
    }

    @Override
    protected Pane createBody() {
        VBox vbox = new VBox(15);

        // Any change to mode, key or address revalidates, so the error labels and submit button
        // follow the current input.
        mode.addListener((ChangeListener<ActivationMode>) (o, oldVal, newVal) -> {
            submitEnabled.set(isValidInput());
        });

        licenseKey.addListener((ChangeListener<String>) (o, oldVal, newVal)->{
            submitEnabled.set(isValidInput());
        });
        serverAddress.addListener((ChangeListener<String>) (o, oldVal, newVal)->{
            submitEnabled.set(isValidInput());
        });

        ToggleGroup toggleGroup = new ToggleGroup();

        TextField textField = ControlFactory.createTextField(licenseKey);
        textField.setPromptText(Translation.LicenseDialog_license_key.translation());
        textField.setPrefWidth(300);

        VBox licenseKeyBox = new VBox(8);
        licenseKeyBox.getChildren().add(ControlFactory.createLabel(Translation.LicenseDialog_license_key_text));
        licenseKeyBox.getChildren().add(textField);
        // The key box is editable only in KEY mode; the server box below uses the same rule for
        // SERVER.
        licenseKeyBox.disableProperty().bind(mode.isNotEqualTo(ActivationMode.KEY));

        vbox.getChildren().add(ActivationMode.KEY.createRadioButton(toggleGroup, mode));
        vbox.getChildren().add(licenseKeyBox);
        vbox.getChildren().add(ControlFactory.createErrorLabel(keyError, CellTag.DANGER));

        textField = ControlFactory.createTextField(serverAddress);
        textField.setPrefWidth(300);
        textField.setPromptText(Translation.LicenseDialog_license_server.translation());
        textField.setPrefWidth(300);

        VBox serverAddresBox = new VBox(8);
        serverAddresBox.getChildren().add(ControlFactory.createLabel(Translation.LicenseDialog_license_server_text));
        serverAddresBox.getChildren().add(textField);
        serverAddresBox.disableProperty().bind(mode.isNotEqualTo(ActivationMode.SERVER));

        vbox.getChildren().add(ActivationMode.SERVER.createRadioButton(toggleGroup, mode));
        vbox.getChildren().add(serverAddresBox);
        vbox.getChildren().add(ControlFactory.createErrorLabel(serverError, CellTag.DANGER));

        return vbox;
    }

    @Override
    protected void createButtons() {
        // Sends the key or the server address depending on the mode; the binding below lets this
        // run only after isValidInput() returned true.
        addAccentButton(Translation.common_submit, actionEvent -> {
            if(mode.get() == ActivationMode.KEY) {
                RandomServiceProvider.pickRandom().applyLicenseKey(licenseKey.get());
            } else {
                RandomServiceProvider.pickRandom().useLicenseServer(serverAddress.get());
            }
        }).disableProperty().bind(submitEnabled.not());

        addButton(Translation.common_back, actionEvent -> {
            project.back();
            actionEvent.consume();
        });
    }

    /**
     *  Validates the current input, sets a message to display to the user
     *  if the input is invalid, and returns whether it can be submitted.
     */
    boolean isValidInput() {
        // Cleared first so a message from the other mode or an earlier input never stays visible.
        keyError.set(null);
        serverError.set(null);

        if(mode.get() == ActivationMode.KEY) {
            String key = licenseKey.get();

            // Empty input is rejected without a message.
            if(StringUtils.isEmpty(key)) {
                return false;
            }

            LicenseKeys.LicenseKeyType type = LicenseKeys.detectType(key);
            if(type == null) {
                // Unknown keys of five characters or fewer fail silently, so partial typing shows
                // no error: "ABC" just returns false, while "ABCDEFG" also shows the invalid-key
                // message.
                if(key.length() > 5) {
                    keyError.set(
                         Translation.LicenseDialog_this_is_not_a_valid_license_key.translation());
                }
                return false;
            }

            // The detected type decides acceptance: SOLRIREL3 floating and seat keys pass, a
            // SOLRIREL3 trial key fails with a message, and all three SOLRIREL4 types pass.
            switch(type) {

                case SOLRIREL3_FLOATING:
                case SOLRIREL3_SEAT:
                    return true;
                // A SOLRIREL3 trial key is recognized but rejected, with its own message.
                case SOLRIREL3_TRIAL:
                     keyError.set(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff.translation());
                    return false;

                case SOLRIREL4_FLOATING:
                case SOLRIREL4_SEAT:

                case SOLRIREL4_OTHER:
                    return true;
                // Any other detected type is rejected without a message.
                default:
                    return false;
            }

        } else if(mode.get() == ActivationMode.SERVER) {
            String serverAddr = serverAddress.get();

            if(StringUtils.isEmpty(serverAddr)) {
                return false;
            }

            // An address that fails the pattern shows the invalid-address message; an empty one,
            // checked above, does not.
            if(!SERVER_ADDRESS_PATTERN.matcher(serverAddr).matches()) {
                serverError.set(
                     Translation.LicenseDialog_this_is_an_invalid_server_address_ff.translation());
                return false;
            }

            return true;

        } else {
            // Reached when mode is null, for example after the group listener clears it, so submit
            // stays disabled.
            return false;
        }
    }


}
