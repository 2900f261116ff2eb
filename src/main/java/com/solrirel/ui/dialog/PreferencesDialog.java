/*
 * Shows a preferences dialog whose controls edit staging properties held by the dialog, and writes
 * them back to the stored preferences when the user clicks apply. buildContent first calls
 * loadSettings to copy the stored values into those properties, then binds each control to one of
 * them. The apply handler passes every property to applyPreferences in a single callback. It asks
 * whether to restart when the language, default font or orientation changed, and then installs the
 * stored theme on the application scene.
 */
package com.solrirel.ui.dialog;

import com.solrirel.SolriRelApplication;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.license4.Language;
import com.solrirel.license4.PreferenceAccessor;
import com.solrirel.app.Theme;
import com.solrirel.license4.ThreadPools;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.ui.KeyboardLayout;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class PreferencesDialog extends BaseDialog<Boolean> {

    /**
     * Staging copies of the stored preferences: loadSettings fills them, the controls edit them,
     * and the apply handler writes them back.
     */
    private SimpleIntegerProperty processorCount = new SimpleIntegerProperty();
    private ObjectProperty<Theme> theme = new SimpleObjectProperty<>();
    private ObjectProperty<NumberFormatLocale> numberLocale = new SimpleObjectProperty<>();
    private ObjectProperty<KeyboardLayout> keyboardLayout = new SimpleObjectProperty<>();
    private ObjectProperty<Language> language = new SimpleObjectProperty<>();
    private SimpleIntegerProperty fractionDigits = new SimpleIntegerProperty();
    private SimpleBooleanProperty excludeLargeMatrices = new SimpleBooleanProperty();
    private SimpleBooleanProperty flippedOrientation = new SimpleBooleanProperty();
    private SimpleBooleanProperty versionWarningOnSave = new SimpleBooleanProperty();
    private StringProperty defaultFont = new SimpleStringProperty();

    /**
     * Used both to read the values in loadSettings and to write them in the apply handler.
     */
    private PreferenceAccessor settingsManager = LicenseManager2.getInstance();

    public PreferencesDialog() {
        // The dialog offers exactly two actions, close and apply.
        super(Translation.PreferencesDialog_preferences, DialogAction.close, DialogAction.apply);
    }

    @Override
    protected EventHandler<ActionEvent> actionHandler(DialogAction action) {
        if (action == DialogAction.apply) {
            return event -> {
                // A one-element array is used because the lambda below cannot assign a local
                // variable; the callback sets the flag and the code after applyPreferences reads
                // it.
                boolean[] languageChanged = new boolean[1];
                settingsManager.applyPreferences(preferences -> {
                    // The comparison runs before any setter in this callback, so it sees the old
                    // stored values. For example, an old language equal to the chosen one but a
                    // different font still sets the flag to true.
                    languageChanged[0] = !(preferences.getLanguage() == language.get() &&
                                                preferences.getDefaultFont().equals(defaultFont.get()) &&
                                                preferences.getFlippedApplicationOrientation().equals(flippedOrientation.get()));

                    preferences.setMaxNumberOfProcessorsForParallelProcessing(processorCount.get());
                    preferences.setLanguage(language.get());
                    preferences.setNumberLocale(numberLocale.get());

                    preferences.setFractionDigits(fractionDigits.get());
                    preferences.setExcludeLargeMatrices(excludeLargeMatrices.get());
                    preferences.setVersionWarningOnSave(versionWarningOnSave.get());

                    preferences.setKeyboardLayout(keyboardLayout.get());
                    preferences.setFlippedApplicationOrientation(flippedOrientation.get());
                    preferences.setTheme(theme.get());
                    preferences.setDefaultFont(defaultFont.get());
                });
                // The prompt runs after the preferences are saved, so the new preferences are kept
                // whatever the answer; only YES requests a shutdown.
                if (languageChanged[0]) {
                    var requestRestart = Dialogs.confirm(Translation.PreferencesDialog_restart_question);
                    switch (requestRestart) {
                        case YES:
                            SolriRelApplication.requestShutDown();
                            break;
                        default:
                            break;
                    }
                }
                // Re-reads the theme from the stored preferences after saving, so a new theme
                // applies to the open scene without a restart, whatever the restart answer was.
                LicenseManager2.getInstance().getPreferences().getTheme()
                        .install(SolriRelApplication.getScene());
            };
        }
        return null;
    }

    /**
     * True only for apply, so convertResult makes the dialog's result false for close.
     */
    protected Boolean isApplyAction(DialogAction action) {
        return action == DialogAction.apply;

    }

    @Override
    protected void buildContent(VBox content) {
        GridPane grid = new GridPane();
        grid.setVgap(10);
        grid.setHgap(20);

        // Wrap the grid in a scroll pane that grows with the dialog.
        ScrollPane scrollPane = new ScrollPane(grid);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        content.getChildren().add(scrollPane);

        // Must run before the controls are created and bound, so each control starts from the
        // stored value rather than from a property's empty default.
        loadSettings();

        // Counts grid rows; incrementAndGet hands out 1 first, so row 0 is never used.
        AtomicInteger rowIndex = new AtomicInteger(0);

        Hyperlink joinTranslation = ControlFactory.createLink(
            Translation.main_menu_language_join_translation_team,
            "https://vendor.example/faq/translation-team");
        joinTranslation.setAlignment(Pos.CENTER_LEFT);

        ComboBox languageBox = ControlFactory.createComboBox(Language.getVisibleLanguages(), language,
                                                             Language::getDescription);

        // Spans two columns so the language box and its link sit side by side on row 1.
        grid.add(ControlFactory.createRow(Translation.PreferencesDialog_language,
                                          new HBox(10, languageBox, joinTranslation)), 0,
                 rowIndex.incrementAndGet(), 2, 1);
        grid.add(ControlFactory.createRow(Translation.PreferencesDialog_theme,
                                          ControlFactory.createComboBox(Theme.values(), theme,
                                                                        d -> d.getThemeName()
                                                                                .translation())), 0,
                 rowIndex.incrementAndGet());
        grid.add(ControlFactory.createRow(Translation.PreferencesDialog_locale,
                                          ControlFactory.createComboBox(NumberFormatLocale.values(), numberLocale,
                                                                        NumberFormatLocale::getDescription)), 0,
                 rowIndex.incrementAndGet());

        // Uses get() without incrementing, so decimal places sits in column 1 of the locale's row
        // 3. The spinner allows 0 to 99 in steps of 1.
        grid.add(ControlFactory.createRow(Translation.PreferencesDialog_decimal_places,
                                          ControlFactory.createSpinner(0, 99, 1, fractionDigits)), 1, rowIndex.get());

        // The upper limit is the worker count from ThreadPools, so the stored processor count
        // stays between 1 and that count.
        grid.add(ControlFactory.createRow(Translation.PreferencesDialog_processors_for_parallel_computing,
                                          ControlFactory.createSpinner(1, ThreadPools.getWorkerCount(), 1, processorCount)),
                 0,
                 rowIndex.incrementAndGet(), 2, 1);

        grid.add(ControlFactory.createCheckBox(versionWarningOnSave,
                                               Translation.PreferencesDialog_check_file_versions_before_saving), 0,
                 rowIndex.incrementAndGet(), 2, 1);
        grid.add(ControlFactory.createCheckBox(excludeLargeMatrices,
                                               Translation.PreferencesDialog_exclude_very_large_result_matrices_from_results_reports),
                 0,
                 rowIndex.incrementAndGet(), 2, 1);
        grid.add(ControlFactory.createRow(Translation.PreferencesDialog_keyboard_layout,
                                          ControlFactory.createComboBox(KeyboardLayout.values(), keyboardLayout, layout -> layout
                                                  .getDescription())), 0, rowIndex.incrementAndGet());
        grid.add(ControlFactory.createCheckBox(flippedOrientation,
                                               Translation.PreferencesDialog_flip_window_orientation), 0,
                 rowIndex.incrementAndGet(), 2, 1);

        // The rows above end at 8 (orientation), so the font row becomes row 9 in column 0.
        grid.add(ControlFactory.createRow(Translation.PreferencesDialog_default_font,
                                          createFontComboBox()), 0,
                 rowIndex.incrementAndGet());

    }

    /**
     * Builds the font choice list: the shipped font's key first, then every font family the
     * platform reports.
     */
    private ComboBox<String> createFontComboBox() {
        ComboBox<String> result = new ComboBox<>();
        result.getItems().add(Theme.SHIPPED_FONT.getKey());
        result.getItems().addAll(Font.getFamilies());
        // Bidirectional, so the value loaded into defaultFont selects the matching entry and any
        // new selection writes back to defaultFont.
        result.valueProperty().bindBidirectional(defaultFont);
        // The same cell type is used for the closed box and the drop-down rows, so both show each
        // name in its own font.
        result.setButtonCell(new FontCell());
        result.setCellFactory(view -> new FontCell());
        return result;
    }

    @Override
    protected Boolean convertResult(DialogAction buttonData) {
        // Delegates to isApplyAction: true for apply, false for any other action.
        return isApplyAction(buttonData);
    }

    private void loadSettings() {
        // Reads one preferences object and copies each value into its staging property; the apply
        // handler writes the same ten values back.
        LicensePreferences preferences = settingsManager.getPreferences();
        processorCount.set(preferences.getMaxNumberOfProcessorsForParallelProcessing());
        language.set(preferences.getLanguage());
        numberLocale.set(preferences.getNumberLocale());
        fractionDigits.set(preferences.getFractionDigits());
        excludeLargeMatrices.set(preferences.getExcludeLargeMatrices());
        versionWarningOnSave.set(preferences.getVersionWarningOnSave());
        keyboardLayout.set(preferences.getKeyboardLayout());
        flippedOrientation.set(preferences.getFlippedApplicationOrientation());
        theme.set(preferences.getTheme());
        defaultFont.set(preferences.getDefaultFont());
    }

    /**
     * Renders a font name in the font it names, so the list doubles as a preview.
     */
    private static final class FontCell extends ListCell<String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // A null item (no selection yet) shows the translated "please choose" text instead of
            // a font name.
            if (item != null) {
                String fontItem = item;
                setText(item);
                // The shipped font's key is shown as text, but its value is used as the CSS
                // family, matched case-insensitively. Any other name is used directly as the
                // family.
                if (Theme.SHIPPED_FONT.getKey()
                                      .equalsIgnoreCase(item)) {
                    fontItem = Theme.SHIPPED_FONT.getValue();
                }
                // Produces CSS such as "-fx-font-family:Serif;" for the item "Serif".
                setStyle(String.format("-fx-font-family:%s;", fontItem));
                setGraphic(null);
            } else {
                setText(Translation.common_please_chose.translation());
                setGraphic(null);
            }
        }
    }
}
