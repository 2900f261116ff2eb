/*
 * Builds the settings dialog for one algorithm and starts its calculation in the background. It
 * creates one settings page for the algorithm's UI class and one for each dependent algorithm,
 * adds an extra page when the data calls for it, and shows the pages as tabs. Pages report
 * problems through addError. The resulting observable list marks the offending tab titles,
 * disables the start button and fills a message strip under the tabs. The start button toggles a
 * JavaFX Service: when it succeeds, the dialog closes and runCalculation opens the reports, and
 * when it is cancelled, the progress tab is removed and the model adapter is reset.
 */
package com.solrirel.calculation.task;

import com.solrirel.licensing.icons.Icon;
import com.sandec.mdfx.MarkdownView;
import com.solrirel.SolriRelApplication;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.resources.OkFileContent;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.GeneralSettings;
import com.solrirel.api.settings.MissingValueAlgorithm;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.licensing.FilterColumn;
import com.solrirel.licensing.OverlayPane;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.InfoBlock;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license4.Assertions;
import com.solrirel.license4.PreferenceAccessor;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;

/**
 * Main dialog to select the algorithm settings.
 */
public class AlgorithmDialog {

    public static final String CONTRIBUTIONS_PACKAGE = "com.solrirel.platform.ui.algorithmWizardContributions";
    /**
     * Fixed width of the dialog pane in pixels. createDialog uses it as the preferred, minimum and
     * maximum width, with a fixed height of 650.
     */
    public static final int DIALOG_SIZE = 600;

    private final ModelInfo model;
    /**
     * Not final because resetSettings swaps it for a fresh ModelFileSettings. Pages receive it
     * through setValues when their tab is built, and restartCalculation writes it back to the
     * model.
     */
    private ModelFileSettings settings;
    /**
     * Each restart builds a new CalculationTask for the same model. Its running and state
     * properties drive the enabled state of the buttons and the reset link, and the text of the
     * start button.
     */
    private Service<Map<String, ReportModel>> calculationService;
    private AlgorithmType algorithm;
    private Dialog<Void> dialog;
    private TabPane tabPane;
    /**
     * Progress tab shown while a run is scheduled or running. It is null when no run has created
     * one, which lets bindButton add it only once per run.
     */
    private Tab reportTab;
    /**
     * Each entry pairs a source page with a message. Any entry disables the start button through
     * errorText and shows a line in the bottom message strip.
     */
    private ObservableList<ClassAnchor> errors = FXCollections.observableArrayList();
    private ObservableList<ClassAnchor> warnings = FXCollections.observableArrayList();
    /**
     * Derived from errors by bindErrorState: it holds the distinct source pages of all current
     * errors, and each tab listens to it to toggle its "danger" style.
     */
    private ObservableSet<DataSettingsDialog<?>> invalidAlgorithms = FXCollections.observableSet();
    /**
     * Concatenation of all error messages, with no separator. The start button stays disabled
     * while it is non-empty.
     */
    private SimpleStringProperty errorText = new SimpleStringProperty();
    /**
     * The algorithm's own page always comes first, because checkCovarianceInput attaches its
     * errors to index 0.
     */
    private List<DataSettingsDialog<? extends AbstractSettings>> pages = new ArrayList<>();
    private PreferenceAccessor dialogSettingsStore;

    /**
     * The order of steps matters. The service must exist before createDialog binds buttons to its
     * properties. bindErrorState must run before checkCovarianceInput adds errors, so errorText
     * and the tab styles follow. createDialog must run before buildContent, which puts its layout
     * into the dialog pane. checkCovarianceInput needs the page list.
     */
    public AlgorithmDialog(final ModelInfo modelInfo, final AlgorithmType algorithm) {
        this.dialogSettingsStore = LicenseManager2.getInstance();
        this.algorithm = algorithm;
        this.model = modelInfo;
        this.calculationService = (new Service<Map<String, ReportModel>>() {
            protected Task<Map<String, ReportModel>> createTask() {
                return new CalculationTask(modelInfo);
            }
        });
        // On success the algorithm's license feature is passed to consume. A null result leaves
        // the dialog open. Otherwise closing the dialog and opening the reports are deferred with
        // runLater, so both happen on the FX thread after the state change has been handled.
        this.calculationService.setOnSucceeded((e) -> {
            RandomServiceProvider.pickRandom().consume(algorithm.getCorrespondingLicenseFeature());
            Map<String, ReportModel> rmList = (Map) this.calculationService.getValue();
            if (rmList != null) {
                Platform.runLater(() -> {
                    this.closeDialog();
                    runCalculation(modelInfo, rmList, false, false);
                });
            }

        });
        // Undoes what bindButton did when the run started: it returns to the first tab, removes
        // the progress tab, and clears reportTab so the next run creates a fresh one. It also
        // resets the model adapter.
        this.calculationService.setOnCancelled((e) -> {
            this.tabPane.getSelectionModel().select(0);
            this.tabPane.getTabs().remove(this.reportTab);
            this.reportTab = null;
            this.model.getAdapter().reset();
        });
        this.settings = this.loadSettings();
        this.bindErrorState();
        this.pages = this.buildPages();
        this.dialog = this.createDialog();
        this.buildContent();
        this.checkCovarianceInput();

    }

    /**
     * Several errors may share one source. removeError later drops all of them together.
     */
    public final void addError(DataSettingsDialog<?> source, String message) {
        this.errors.add(new ClassAnchor(source, message));
    }

    public boolean hasErrors() {
        return !this.errors.isEmpty();
    }

    public ModelFileSettings getSettings() {
        return this.settings;
    }

    /**
     * Prepares the page in a fixed order: first the model, then the current settings, then the
     * link back to this dialog, and only then the panel that builds its controls. The tab is
     * returned even when the page reports itself invalid, but only a valid page is actually shown
     * in the tab pane.
     */
    private Tab addTab(final DataSettingsDialog<? extends AbstractSettings> panel) {
        Assertions.assertNotNull(panel);
        panel.handleChange(this.model);
        panel.setValues(this.settings);
        panel.bindModel(this);
        Label titleLabel = new Label(panel.getTitle(), panel.getPanelNode().createNode());
        Tab tab = new Tab();
        tab.setClosable(false);
        // Runs on every change of the invalid set, so the title turns red as soon as an error from
        // this page is added, and back as soon as the page's last error is removed.
        this.invalidAlgorithms.addListener(new SetChangeListener<DataSettingsDialog<?>>() {
            public void onChanged(SetChangeListener.Change<? extends DataSettingsDialog<?>> c) {
                if (AlgorithmDialog.this.invalidAlgorithms.contains(panel)) {
                    titleLabel.getStyleClass().add("danger");
                } else {
                    titleLabel.getStyleClass().remove("danger");
                }

            }
        });
        tab.setGraphic(titleLabel);
        StackPane stackPane = new StackPane();
        tab.setContent(stackPane);
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10.0D);
        gridPane.setVgap(10.0D);
        gridPane.setPadding(new Insets(20.0D, 10.0D, 20.0D, 10.0D));
        gridPane.setGridLinesVisible(false);
        scrollPane.setContent(gridPane);
        GridPane.setVgrow(scrollPane, Priority.ALWAYS);
        GridPane.setMargin(scrollPane, new Insets(20.0D, 0.0D, 0.0D, 0.0D));
        OverlayPane progressIndicator = new OverlayPane(20);
        stackPane.getChildren().add(progressIndicator);
        stackPane.getChildren().add(scrollPane);
        // The overlay and the grid are mutually exclusive: while the overlay is visible, the
        // scroll pane is hidden and disabled. The page ends the overlay through the showContent
        // callback passed to buildPanel.
        scrollPane.disableProperty().bind(progressIndicator.visibleProperty());
        scrollPane.visibleProperty().bind(progressIndicator.visibleProperty().not());
        panel.buildPanel(gridPane, progressIndicator::showContent);
        if (panel.isValid()) {
            this.tabPane.getTabs().add(tab);
        }

        return tab;
    }

    /**
     * Rebuilds the whole tab pane against a fresh ModelFileSettings and clears all errors. It then
     * runs the covariance check again, because that error does not depend on the settings and
     * would otherwise disappear.
     */
    public final void resetSettings() {
        this.settings = new ModelFileSettings();
        this.errors.clear();
        this.buildContent();
        this.checkCovarianceInput();
    }

    /**
     * Applies only when the project's resources hold covariance data. An algorithm that cannot
     * read covariance input always gets an error. A supporting algorithm gets one only when its
     * editor type is PLS and the model has a quadratic effect, Gaussian copula or PLS moderation
     * link, or its editor type is CBSEM and the model has a CBSEM moderation link.
     */
    private void checkCovarianceInput() {
        OkFileContent fileInfo = this.model.getParent().getResources();
        if (fileInfo != null && fileInfo.isCovarianceData()) {
            if (!this.algorithm.supportsCovariancesAsInputFile()) {
                this.addError(this.pages.get(0), Translation.AlgorithmDialog_this_algorithm_only_supports_raw_data_files_ff.translation());
            } else {
                boolean gaussianCopulaIncorrectlySet = this.algorithm.getEditorType() == SemModelType.PLS && this.model.getSession().hasLinkOfRole(ModelElementType.QUADRATIC_EFFECT, ModelElementType.GAUSSIAN_COPULA, ModelElementType.CONNECTION_FOR_PLS_MODERATION);
                boolean covarianceBasedLatentInputMisMatch = this.algorithm.getEditorType() == SemModelType.CBSEM && this.model.getSession().hasLinkOfRole(ModelElementType.CBSEM_CONNECTION_FOR_MODERATION);
                if (gaussianCopulaIncorrectlySet || covarianceBasedLatentInputMisMatch) {
                    this.addError(this.pages.get(0), Translation.AlgorithmDialog_this_model_only_supports_raw_data_files_ff.translation());
                }
            }
        }
    }

    public final void addWarning(final DataSettingsDialog<?> source, String message) {
        this.warnings.add(new ClassAnchor(source, message));
    }

    /**
     * Matching uses identity, so each error added with this exact page instance is removed, and
     * errors from other pages stay.
     */
    public final void removeError(DataSettingsDialog<?> source) {
        this.errors.removeIf((ws) -> {
            return ws.getSource() == source;
        });
    }

    public final void removeWarning(DataSettingsDialog<?> source) {
        this.warnings.removeIf((ws) -> ws.getSource() == source);
    }

    public void closeDialog() {
        this.dialog.close();
    }

    /**
     * Builds a new tab pane each time it is called, so it can also serve resetSettings. refresh is
     * called on every page only after all tabs exist and the first tab is selected.
     */
    private void buildContent() {
        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(5.0D, 5.0D, 5.0D, 5.0D));
        this.dialog.getDialogPane().setContent(borderPane);
        borderPane.setTop(this.buildHeader());
        this.tabPane = new TabPane();
        this.tabPane.getStyleClass().add("classic");
        this.tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        this.tabPane.setTabMinHeight(30.0D);
        this.tabPane.setTabMaxHeight(30.0D);
        this.tabPane.setMaxWidth(Double.MAX_VALUE);
        this.tabPane.setMaxHeight(Double.MAX_VALUE);

        for (DataSettingsDialog<? extends AbstractSettings> page : this.pages) {
            this.addTab(page);
        }

        this.tabPane.getSelectionModel().select(0);
        this.pages.forEach((page) -> page.refresh());
        borderPane.setCenter(this.tabPane);
        HBox.setHgrow(this.tabPane, Priority.ALWAYS);
        VBox.setVgrow(this.tabPane, Priority.ALWAYS);
        VBox box = new VBox();
        box.setPadding(new Insets(10.0D));
        BooleanBinding hasErrorsBinding = Bindings.isNotEmpty(this.errors);
        // The strip height is 30 pixels per error plus 30, so two errors give 90 pixels. With no
        // errors it is 0 pixels, and the strip is also hidden and unmanaged so it takes no layout
        // space.
        box.minHeightProperty().bind(Bindings.when(hasErrorsBinding).then(Bindings.size(this.errors).multiply(30).add(30)).otherwise(0.0D));
        box.maxHeightProperty().bind(Bindings.when(hasErrorsBinding).then(Bindings.size(this.errors).multiply(30).add(30)).otherwise(0.0D));
        box.visibleProperty().bind(hasErrorsBinding);
        box.managedProperty().bind(hasErrorsBinding);
        // Re-renders all labels on each change, instead of patching individual ones.
        this.errors.addListener((ListChangeListener<ClassAnchor>) (ws) -> this.renderMessages(box));
        this.renderMessages(box);
        borderPane.setBottom(box);
    }

    private Pane buildHeader() {
        HBox headerBox = new HBox((double) 10.0F);
        headerBox.setPadding(new Insets(10.0D));
        headerBox.setMinHeight(90.0D);
        // The header shows the algorithm's abstract as markdown. A "more info" button is added
        // only when the algorithm has a non-blank website link.
        MarkdownView markdownView = new FilterColumn(this.algorithm.getMarkdownFileForAbstract().getDisplayName());
        markdownView.setPadding(new Insets(0.0D));
        markdownView.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
        markdownView.setBorder(Border.EMPTY);
        headerBox.getChildren().add(markdownView);
        String websiteLink = this.algorithm.getWebsiteLink();
        if (StringUtils.isNotBlank(websiteLink)) {
            Button websiteButton = ControlFactory.createButton(Translation.AlgorithmDialog_more_info, (event) -> {
                SolriRelApplication.openUrlInExternalBrowser(websiteLink);
            });
            websiteButton.getStyleClass().add("success");
            websiteButton.setMinWidth(80.0D);
            headerBox.getChildren().add(websiteButton);
        }

        return headerBox;
    }

    /**
     * The extra data page is added only for raw data, and only when the algorithm supports a
     * weighting vector, or when multigroup is possible and at least one group exists, or when the
     * settings contain missing values. Because && binds tighter than ||, the group count is
     * checked only together with multigroup support.
     */
    private List<DataSettingsDialog<? extends AbstractSettings>> buildPages() {
        this.pages.addAll(this.createPageInstances());
        AppSettingsProvider projectDocument = this.model.getParent();
        boolean addMultigroupAndMissingValuesPanel = !this.model.getModelSpec().isCovarianceData() && (this.algorithm.supportsWeightingVector() || this.algorithm.isMultigroupPossible() && projectDocument.getSettings().getGroupModel().getGroups().size() > 0 || projectDocument.getSettings().containsMissingValues());
        if (addMultigroupAndMissingValuesPanel) {
            this.pages.add(new AlgorithmDialog2());
        }

        return this.pages;
    }

    private Dialog<Void> createDialog() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setResizable(false);
        // Replaces the standard button bar with an anchor layout. It places a "default settings"
        // link at the left, and the open-report check box and the button bar at the right. The
        // link is disabled while a calculation runs, so settings cannot be reset under it.
        DialogPane pane = new DialogPane() {
            @Override
            protected Node createButtonBar() {
                ButtonBar buttonBar = (ButtonBar) super.createButtonBar();
                buttonBar.setMinHeight(50.0D);
                buttonBar.setButtonOrder("");
                buttonBar.setButtonMinWidth(200.0D);
                Hyperlink restoreLink = ControlFactory.createLink(Translation.AlgorithmDialog__default_settings, () -> {
                    AlgorithmDialog.this.resetSettings();
                });
                restoreLink.disableProperty().bind(AlgorithmDialog.this.calculationService.runningProperty());
                CheckBox openDialogCheckBox = ControlFactory.createCheckBox(ModelEditorPane.getInstance().getOpenReportFromCalculationDialog2(), Translation.PathModelEditor_open_current_report);
                AnchorPane anchorPane = new AnchorPane(new Node[]{restoreLink, buttonBar, openDialogCheckBox});
                anchorPane.setPadding(new Insets(10.0D, 0.0D, 0.0D, 0.0D));
                AnchorPane.setTopAnchor(restoreLink, (double) 32.0F);
                AnchorPane.setLeftAnchor(restoreLink, (double) 10.0F);
                AnchorPane.setTopAnchor(openDialogCheckBox, (double) 0.0F);
                AnchorPane.setRightAnchor(openDialogCheckBox, (double) 20.0F);
                AnchorPane.setTopAnchor(buttonBar, 18.0D);
                AnchorPane.setRightAnchor(buttonBar, (double) 10.0F);
                return anchorPane;
            }
        };
        pane.getStyleClass().add("algorithm-dialog");
        dialog.setDialogPane(pane);
        dialog.setTitle(this.algorithm.getTranslationKey().translation());
        ButtonType closeButton = new ButtonType(Translation.common_close.translation(), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType startButton = new ButtonType(Translation.AlgorithmDialog_start_calculation.translation(), ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(closeButton, startButton);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(closeButton);
        cancelButton.disableProperty().bind(this.calculationService.runningProperty());
        Button button = (Button) dialog.getDialogPane().lookupButton(startButton);
        button.getStyleClass().add("accent");
        this.bindButton(button);
        // The start button never reaches this converter, because bindButton consumes its action.
        // The close button cancels a running calculation before closing. The dialog result is
        // always null.
        dialog.setResultConverter((buttonType) -> {
            if (buttonType == startButton) {
                //nothing
            } else if (buttonType == closeButton) {
                if (this.calculationService.isRunning()) {
                    this.calculationService.cancel();
                }

                dialog.close();
            } else {
                //nothing
            }

            return null;
        });
        // Runs however the dialog is closed. It disposes each page, cancels any calculation still
        // running, and stores the final width and height through the preference accessor.
        dialog.setOnHiding((e) -> {
            for (DataSettingsDialog<?> page : this.pages) {
                page.dispose();
            }

            if (this.calculationService.isRunning()) {
                this.calculationService.cancel();
            }

            this.dialogSettingsStore.applyPreferences((s) -> {
                s.setAlgorithmDialogWidth(dialog.getWidth());
                s.setAlgorithmDialogHeight(dialog.getHeight());
            });
        });
        dialog.getDialogPane().setPrefSize(AlgorithmDialog.DIALOG_SIZE, 650.0D);
        dialog.getDialogPane().setMinSize(AlgorithmDialog.DIALOG_SIZE, 650.0D);
        dialog.getDialogPane().setMaxSize(AlgorithmDialog.DIALOG_SIZE, 650.0D);
        return dialog;
    }

    /**
     * Recomputes the derived state from the full error list on each change: first the concatenated
     * text, then the set of sources. The set is cleared and refilled, so the tab listeners fire
     * and re-evaluate their style.
     */
    private void bindErrorState() {
        this.errors.addListener(new ListChangeListener<ClassAnchor>() {
            public void onChanged(ListChangeListener.Change<? extends ClassAnchor> c) {
                AlgorithmDialog.this.errorText.set(AlgorithmDialog.this.errors.stream().map(ClassAnchor::getMessage).reduce("", String::concat));
                AlgorithmDialog.this.invalidAlgorithms.clear();
                AlgorithmDialog.this.invalidAlgorithms.addAll((Collection) AlgorithmDialog.this.errors.stream().map(ClassAnchor::getSource).collect(Collectors.toSet()));
            }
        });
    }

    /**
     * Uses the project's stored settings when present, otherwise new ones. Missing general
     * settings get the model name and the algorithm's multigroup flag. Missing data settings get
     * no missing-value algorithm and an empty group selection.
     */
    private ModelFileSettings loadSettings() {
        ProjectDocument projectDocument = this.model.getOptions();
        Assertions.assertNotNull(projectDocument);
        ModelFileSettings settings = projectDocument.getSettings();
        if (settings == null) {
            settings = new ModelFileSettings();
        }

        if (settings.getGeneralSettings() == null) {
            GeneralSettings generalSettings = new GeneralSettings();
            generalSettings.setCurrentModelName(this.model.getModelName());
            generalSettings.setMultigroupCalculationPossible(this.algorithm.isMultigroupPossible());
            settings.setGeneralSettings(generalSettings);
        }

        if (settings.getDataSettings() == null) {
            DataSettings dataSettings = new DataSettings();
            dataSettings.setAlgorithm(MissingValueAlgorithm.NONE);
            dataSettings.setSelectedGroups(new HashSet<>());
            settings.setDataSettings(dataSettings);
        }

        return settings;
    }

    /**
     * Instantiates each page reflectively through its no-argument constructor: first the
     * algorithm's own UI class, then one page for each dependent algorithm, in order. Any
     * reflective failure is rethrown as IllegalArgumentException with the cause attached.
     */
    private List<DataSettingsDialog<? extends AbstractSettings>> createPageInstances() {
        List<DataSettingsDialog<? extends AbstractSettings>> result = new ArrayList<>();

        try {
            result.add((DataSettingsDialog) this.algorithm.getUiClass().getDeclaredConstructor().newInstance());

            for (AlgorithmType alg : this.algorithm.getDependentAlgorithms()) {
                result.add((DataSettingsDialog) alg.getUiClass().getDeclaredConstructor().newInstance());
            }

            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unexpected", e);
        }
    }

    /**
     * Turns the adapter's messages into text entries, marking an entry bold when its severity
     * styles include BOLD. It appends them as an execution-log group to each non-null report. The
     * report shown is built from the first value in the map, so the map needs at least one entry.
     */
    public static void runCalculation(ModelInfo info, Map<String, ReportModel> rmList, boolean autoRerun, boolean onSamePage) {
        List<InfoBlock.TextEntry> infoEntries = info.getAdapter().getMessages().stream().map((e) -> new InfoBlock.TextEntry(e.messageProperty().get(), java.util.Arrays.asList(e.getSeverity().getStyles()).contains(com.solrirel.licensing2.CellTag.BOLD), false)).collect(Collectors.toList());
        rmList.values().stream().forEach((r) -> {
            if (r != null) {
                BookingGroup group = new BookingGroup(Translation.Report_execution_log);
                group.addItem(new InfoBlock(infoEntries));
                r.addItem(ReportType.ALGORITHM, group);
            }

        });
        // The results open only while the licence allows the algorithm.
        if (!RandomServiceProvider.pickRandom().isAllowed(info.getContext().getCorrespondingLicenseFeature())) {
            return;
        }
        ModelEditorPane.getInstance().startCalculation(info.getParent(), info.getContext(), rmList.values().iterator().next().createReport(), rmList, autoRerun, onSamePage);
    }

    /**
     * The text binding also has side effects. When the state moves to SCHEDULED or RUNNING, it
     * adds the progress tab once and selects it. The start button is disabled while errorText is
     * non-empty.
     */
    private void bindButton(final Button button) {
        StringBinding buttonTextBinding = Bindings.createStringBinding(() -> {
            switch (AlgorithmDialog.this.calculationService.getState()) {
                case READY:
                case SUCCEEDED:
                case CANCELLED:
                case FAILED:
                    return Translation.AlgorithmDialog_start_calculation.translation();
                case SCHEDULED:
                case RUNNING:
                    if (AlgorithmDialog.this.reportTab == null) {
                        AlgorithmDialog.this.reportTab = AlgorithmDialog.this.addTab(new ProgressDialog(AlgorithmDialog.this.model.getAdapter()));
                    }

                    AlgorithmDialog.this.tabPane.getSelectionModel().select(AlgorithmDialog.this.reportTab);
                    return Translation.AlgorithmDialog_stop_calculation.translation();
                default:
                    return "";
            }
        }, calculationService.stateProperty());
        button.textProperty().bind(buttonTextBinding);
        button.disableProperty().bind(this.errorText.isNotEmpty());
        // Consuming the action in a filter keeps the dialog from handling the click as a button
        // result and closing. The same button therefore cancels a running calculation, or starts a
        // new one otherwise.
        button.addEventFilter(ActionEvent.ACTION, (event) -> {
            if (this.calculationService.isRunning()) {
                this.calculationService.cancel();
            } else {
                this.restartCalculation();
            }

            event.consume();
        });
    }

    public Optional<Void> showAndWait() {
        return Dialogs.showDialog(this.dialog);
    }

    /**
     * Writes the current settings into the options and the model before restarting, so the new
     * task sees them. Service.restart also cancels a task that is still running before it starts a
     * new one.
     */
    private void restartCalculation() {
        this.model.getOptions().setSettings(this.settings);
        this.model.setSettings(this.settings);
        this.calculationService.restart();
    }

    /**
     * Clears the strip and redraws it with a separator followed by one wrapping, red-styled label
     * per error, in list order. Warnings are not drawn here.
     */
    private void renderMessages(VBox box) {
        box.getChildren().clear();
        box.getChildren().add(new Separator());

        for (ClassAnchor ws : this.errors) {
            Label errorLabel = new Label(ws.getMessage(), Icon.WARNING.createNode());
            errorLabel.getStyleClass().add("danger");
            errorLabel.setWrapText(true);
            box.getChildren().add(errorLabel);
        }

    }
}
