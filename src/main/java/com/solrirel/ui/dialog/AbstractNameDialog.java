/*
 * A base for dialogs that ask for a name, check it on every edit, and return the trimmed name when
 * the confirming action is chosen. buildContent seeds the name from getInitialName, then runs
 * validate on each change and once at the start. validate writes emptyProperty, errorProperty and
 * overwriteRequested, and disableCondition combines them to enable or disable the confirming
 * button. When isOverridable holds, configureButton switches that button between create and
 * override text and styling as overwriteRequested changes.
 */
package com.solrirel.ui.dialog;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.crypto.ReportServices;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity.verify.FileStore;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.util.base.files.FileNames;

public abstract class AbstractNameDialog extends BaseDialog<String> {

    /**
     * Bound both ways to the text field in buildContent; each change reruns validate.
     */
    private SimpleStringProperty nameProperty = new SimpleStringProperty();

    /**
     * The confirming action; only it gets a disable condition, the override styling and a non-null
     * result.
     */
    private DialogAction step;

    /**
     * When true, names are checked against the project manager's names; when false, against
     * existingItems with extension appended.
     */
    private boolean noExtension;

    private String extension;

    /**
     * Read only when noExtension is false.
     */
    private FileStore existingItems;

    /**
     * True while the trimmed name is empty; this alone disables the confirming button, whatever
     * the error state.
     */
    private BooleanProperty emptyProperty = new SimpleBooleanProperty();

    /**
     * Null while the name is acceptable; otherwise the text shown by the error label below the
     * field.
     */
    private StringProperty errorProperty = new SimpleStringProperty();

    /**
     * Set only when isOverridable holds, the name has no error and it matches an existing item.
     */
    private BooleanProperty overwriteRequested = new SimpleBooleanProperty();

    public AbstractNameDialog(LocalizedMessage message, DialogAction step, boolean noExtension, FileStore existingItems, String extension) {
        super(message, DialogAction.cancel, step);
        this.step = step;
        this.noExtension = noExtension;
        this.existingItems = existingItems;
        this.extension = extension;
    }

    @Override
    protected ObservableValue<Boolean> disableCondition(DialogAction action) {
        if (action == step) {
            if (isOverridable()) {
                // Disabled while empty, or while an error stands and no overwrite is requested;
                // e.g. a name with an invalid character sets the error, overwriteRequested stays
                // false, and the button is disabled.
                return errorProperty.isNotNull().and(overwriteRequested.not()).or(emptyProperty);
            } else {
                return errorProperty.isNotNull().or(emptyProperty);
            }
        } else {
            return null;
        }
    }

    @Override
    protected void configureButton(DialogAction action, Button button) {
        if (action == step && isOverridable()) {
            // The listener only fires on later changes, so the next call applies the current mode
            // once.
            overwriteRequested.addListener((ChangeListener<Boolean>) (obs, oldValue, newValue) -> updateOverrideButton(button, newValue));
            updateOverrideButton(button, overwriteRequested.get());
        }
    }

    private void updateOverrideButton(Button button, boolean overrideMode) {
        // The non-override text is always the create action's text, whichever action step is.
        button.setText(overrideMode ? Translation.common_override.translation() : DialogAction.create.getButtonType().getText());
        if (overrideMode) {
            // Swaps danger and accent so the style follows the current mode.
            button.getStyleClass().add("danger");
            button.getStyleClass().remove("accent");
        } else {
            button.getStyleClass().add("accent");
            button.getStyleClass().remove("danger");
        }
    }

    protected String getNameValue(DialogAction action) {
        if (action == step) {
            // Trims outer whitespace, and blank text gives null; e.g. "  Report " becomes
            // "Report".
            return StringUtils.trimToNull(nameProperty.get());
        } else {
            return null;
        }
    }

    @Override
    protected void buildContent(VBox content) {
        LocalizedMessage header = createHeader();
        if (header != null) {
            content.getChildren().add(ControlFactory.createLabel(header));
        }
        // Set before the listener is added, so the explicit validate below covers the initial
        // name.
        nameProperty.set(getInitialName());
        nameProperty.addListener((ChangeListener<String>) (obs, oldValue, newValue) -> {
            validate();
        });
        validate();
        TextField nameField = ControlFactory.createTextField(nameProperty);
        nameField.setPrefWidth(350);
        content.getChildren().add(ControlFactory.createFormField(Translation.AbstractQueryForNameDialog_name, errorProperty, nameField));
        // Deferred on the JavaFX application thread so the focus request runs after content is
        // built.
        Platform.runLater(() -> nameField.requestFocus());
    }

    /**
     * If you return non-null text, it will be shown above the name field.
     */
    protected LocalizedMessage createHeader() {
        return null;
    }

    /**
     * Called once, from buildContent, to fill the field.
     */
    protected abstract String getInitialName();

    /**
     * When true, an existing name is not reported as an error.
     */
    protected boolean allowExisting() {
        return false;
    }

    /**
     * When true, the confirming button can switch to override mode for an existing name.
     */
    protected boolean isOverridable() {
        return false;
    }

    private void validate() {
        // Checks use the trimmed text, so whitespace-only input counts as empty.
        String v = StringUtils.trimToNull(nameProperty.get());
        if (v == null) {
            emptyProperty.set(true);
            errorProperty.set(null);
            // Empty input clears error and override, leaving emptyProperty to disable the button.
            overwriteRequested.set(false);
        } else {
            emptyProperty.set(false);
            if (noExtension) {
                // Takes the first entry of INVALID_CHARACTERS found in the name and names it in
                // the message.
                Optional<String> hit = FileNames.INVALID_CHARACTERS.stream().filter(v::contains).findFirst();
                if (hit.isPresent()) {
                    errorProperty.set(Translation.FileValidation_contains_invalid_character.withParameters(hit.get()).translation());
                } else {
                    if (!allowExisting() && ReportServices.getInstance().getProjectManager().containsName(v)) {
                        errorProperty.set(Translation.FileValidation_is_already_used.withParameters(v).translation());
                    } else {
                        errorProperty.set(null);
                    }
                }
                // overwriteRequested is set only when there is no error; otherwise it is cleared.
                if (isOverridable()) {
                    overwriteRequested.set(errorProperty.get() == null && ReportServices.getInstance().getProjectManager().containsName(v));
                }
            } else {
                Optional<String> hit = FileNames.INVALID_CHARACTERS.stream().filter(v::contains).findFirst();
                if (hit.isPresent()) {
                    errorProperty.set(Translation.FileValidation_contains_invalid_character.withParameters(hit.get()).translation());
                } else {
                    // Compares base name plus extension; e.g. "report.txt" with extension "csv" is
                    // checked as "report.csv". Here the message names no value.
                    if (!allowExisting() && existingItems.exists(FilenameUtils.getBaseName(v) + "." + extension)) {
                        errorProperty.set(Translation.FileValidation_is_already_used.translation());
                    } else {
                        errorProperty.set(null);
                    }
                }
                if (isOverridable()) {
                    overwriteRequested.set(errorProperty.get() == null && existingItems.exists(FilenameUtils.getBaseName(v) + "." + extension));
                }
            }
        }
    }

    @Override
    protected String convertResult(DialogAction action) {
        // The trimmed name for step, null for any other action.
        return getNameValue(action);
    }

}
