/*
 * Shows a modal dialog that reads a tabular data file, previews it and then either imports it as a
 * new item or applies new read settings to an existing one. The file extension picks the reader,
 * and CSV is used when the extension is not recognised. The constructor runs its steps in a fixed
 * order: choose and load the reader, build the dialog and its buttons, build the content, then
 * start the first preview. Each preview runs as a background service whose progress drives shared
 * properties, and its result fills either the indicator list or the matrix property, which decides
 * which table is shown. Pressing the import button runs an import task, and whether it succeeded
 * becomes the dialog's result.
 */
package com.solrirel.client;

import static com.solrirel.licensing9.Translation.*;

import atlantafx.base.theme.Styles;

import com.solrirel.BusyRootPane;
import com.solrirel.SolriRelApplication;
import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.api.settings.QuoteStyle;
import com.solrirel.api.settings.Separator2;
import com.solrirel.license4.ReportSession;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.integrity5.ImportError;
import com.solrirel.licensing.FilterColumn;
import com.solrirel.ui.dialog.LockedFeatureDialog;
import com.solrirel.ui.main.LicensingSettings;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.core.common.Chart;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.Workspace;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportDataFileDialog {
    static final String ERROR_BACKGROUND="-fx-background-color:#FF6961;";
    private com.solrirel.ui.dialog.ImportPreview importPreview;
    /**
     * Bound to the running preview task's case count in reloadPreview and shown as the cases
     * figure; importTotal is rebound the same way to the task's total.
     */
    private final LongProperty importProgress=new SimpleLongProperty();
    private final LongProperty importTotal=new SimpleLongProperty();
    /**
     * Set from ScaleGroups.toTextFlow after each successful preview; non-null switches to the
     * matrix table and cases field, null shows the indicator table, bulk link and marker hints.
     */
    private ObjectProperty<ScaleGroup> selectedMatrixProperty=new SimpleObjectProperty<>();
    /**
     * Shared with every table source; the listener added in initReader reloads the preview
     * whenever the marker changes, including when the marker hint box sets or resets it.
     */
    private StringProperty missingValueProperty=new SimpleStringProperty();
    /**
     * Sum of getMissingCellCount over the previewed items, shown next to the missing label.
     */
    private IntegerProperty numMissingProperty=new SimpleIntegerProperty(0);
    /**
     * Sum of getMissingCount over the previewed items, shown in the marker-matches text.
     */
    private IntegerProperty matchingMarkerProperty=new SimpleIntegerProperty(0);
    /**
     * These four feed CsvTableSource; the first three reload the preview on change, while
     * encodingProperty has no listener here and is only displayed.
     */
    private ObjectProperty<Separator2> separatorProperty =new SimpleObjectProperty<>();
    private ObjectProperty<QuoteStyle> escapeSignProperty =new SimpleObjectProperty<>();
    private ObjectProperty<NumberFormatLocale> localeProperty =new SimpleObjectProperty<>();
    private ObjectProperty<Charset> encodingProperty =new SimpleObjectProperty<>();
    /**
     * Replaced as a whole on each successful preview and cleared on failure; the preview task, the
     * bulk edit and the import task all work on this same list.
     */
    private ObservableList<ZentitleProvider> indicatorObservableList =FXCollections.observableArrayList();
    private StringProperty issueProperty=new SimpleStringProperty();
    /**
     * Set together with issueProperty from a TableReadException; while non-null the warning box
     * shows, the tables hide and the import button is disabled.
     */
    private ObjectProperty<ImportError> formatProperty =new SimpleObjectProperty<>();

    private Dialog<Boolean> dialog;
    /**
     * Chosen once in initReader from the file extension and reused for every preview reload.
     */
    private TableSource tabularFileSource;
    /**
     * Filled by ExcelTableSource only; the sheet chooser stays hidden unless the list holds more
     * than one entry.
     */
    private StringProperty selectedSheetProperty=new SimpleStringProperty();
    private ObservableList<String> sheetList=FXCollections.observableArrayList();
    /**
     * Bound to whichever service bindTask last started; while running is true the whole content is
     * disabled and the progress bar is shown.
     */
    private DoubleProperty progressProperty =new SimpleDoubleProperty();
    private StringProperty progressMessageProperty =new SimpleStringProperty();
    private BooleanProperty progressRunningProperty =new SimpleBooleanProperty();
    private Workspace activeWorkspace;
    /**
     * Looked up in createDialog, which must run before buildContent binds its disable state.
     */
    private Button importButton;
    private File file;
    /**
     * Non-null switches on change mode, which reuses its settings, file and config and skips the
     * licence check on import.
     */
    private AppSettingsProvider editWorkspace;
    private boolean changeMode;
    private boolean selectFile;
    /**
     * Set only in the import task's success handler and returned by the result converter for any
     * button.
     */
    private boolean materialImported=false;

    /**
     * Holds the sheetName argument and, when not blank, takes precedence as the initial item name.
     */
    private String selectedWorkspaceName;
    private MissingValueBox missingValueBox;
    private ScaleEntryTable matrixDataTable;
    private IndicatorTable dataTable;

    /**
     * Passes a non-null editWorkspace, so the dialog runs in change mode on that item's own config
     * and file.
     */
    public static ImportDataFileDialog createForImport(AppSettingsProvider editWorkspace) {
        return new ImportDataFileDialog(editWorkspace, editWorkspace.getConfig(),editWorkspace.getFile(),null,false);
    }

    /**
     * Passes no editWorkspace, so the dialog runs as a new import into the given workspace.
     */
    public static ImportDataFileDialog createForUpdate(Workspace workspace,File file,String sheetName,boolean selectFile) {
        return new ImportDataFileDialog(null,workspace,file,sheetName,selectFile);
    }
    /**
     * The order matters: initReader needs file and changeMode, createDialog needs fileFormat for
     * its title and sets importButton, buildContent binds importButton, and reloadPreview(true)
     * then performs the first load.
     */
    private ImportDataFileDialog(AppSettingsProvider editWorkspace,Workspace workspace, File file,String sheetName,boolean selectFile) {
        this.editWorkspace = editWorkspace;
        this.changeMode = editWorkspace!=null;
        this.activeWorkspace = workspace;
        this.file = file;
        this.selectedWorkspaceName=sheetName;
        this.selectFile = selectFile;
        initReader();
        dialog = createDialog();
        buildContent();
        reloadPreview(true);
    }

    private FileFormat fileFormat;
    /**
     * In change mode the stored settings are copied into the properties after load() and before
     * any listener is attached, so these sets start no reload of their own.
     */
    private void initReader() {
        // An extension that FileFormat.fromExtension does not map yields null and falls back to
        // CSV.
        this.fileFormat=FileFormat.fromExtension(FilenameUtils.getExtension(file.getName()));
        if(fileFormat==null){
            fileFormat=FileFormat.CSV;
        }
        switch(fileFormat){
            case SPSS:
                tabularFileSource=new AppMain(this.file, missingValueProperty);;
                break;
            case EXCEL:
                tabularFileSource=new ExcelTableSource(this.file,missingValueProperty,sheetList, selectedSheetProperty);
                break;
            case CSV:
                tabularFileSource=new CsvTableSource(this.file,escapeSignProperty,localeProperty,separatorProperty,missingValueProperty,encodingProperty);
                break;
            default:
                throw new IllegalArgumentException();
        }
        tabularFileSource.load();
        if(changeMode){
            var importSettings=editWorkspace.getSettings();
            if(importSettings.getSeparator() != null){
                separatorProperty.set(importSettings.getSeparator());
            }
            if(importSettings.getEscapeSign()!=null){
                escapeSignProperty.set(importSettings.getEscapeSign());
            }
            if(importSettings.getLocale()!=null){
                localeProperty.set(importSettings.getLocale());
            }
            if(importSettings.getMissingValue()!=null){
                missingValueProperty.set(importSettings.getMissingValue());
            }
        }

        // Every later change to the sheet, quote style, separator, locale or missing marker starts
        // a fresh preview with runImport set to false.
        selectedSheetProperty.addListener((observable, oldValue, newValue) -> reloadPreviewSettle());
        escapeSignProperty.addListener((observable, oldValue, newValue) -> reloadPreviewSettle());
        separatorProperty.addListener((observable, oldValue, newValue) -> reloadPreviewSettle());
        localeProperty.addListener((observable, oldValue, newValue) -> reloadPreviewSettle());
        missingValueProperty.addListener((observable, oldValue, newValue) -> reloadPreviewSettle());
    }

    public void close(){
        dialog.close();
    }

    /**
     * Order of choice: a non-blank sheet name, then in change mode the file's base name (for
     * example "survey.csv" gives "survey"), otherwise a default name from Chart.createDefaultName.
     */
    private String initialName() {
        if(StringUtils.isNotBlank(selectedWorkspaceName)) {
            return selectedWorkspaceName;
        }
        return changeMode ? FilenameUtils.getBaseName(file.getName())
                : Chart.createDefaultName(activeWorkspace,file.getName(),"txt");
    }

    protected void buildContent() {
        VBox vBox=new VBox(10);
        vBox.setPadding(new Insets(15));
        vBox.setFillWidth(true);

        vBox.disableProperty().bind(progressRunningProperty);
        dialog.getDialogPane().setContent(vBox);

        // The preview is created in both modes because onImport and bindImportButton read it, but
        // it is added to the layout only for a new import; in change mode it keeps the file's own
        // extension.
        importPreview =new com.solrirel.ui.dialog.ImportPreview(activeWorkspace,initialName(),changeMode?FilenameUtils.getExtension(file.getName()):"txt");
        if(!changeMode) {
            vBox.getChildren().add(importPreview);
        }
        // CSV files get a four-column grid with separator, quote and locale choosers plus a
        // read-only encoding label that shows "-" while no charset is known.
        if (fileFormat==FileFormat.CSV) {
            GridPane gridPane= ControlFactory.createGrid(4,true,10,10);
            vBox.getChildren().add(gridPane);
            ComboBox<Separator2>separatorBox= ControlFactory.createComboBox(Separator2.values(), separatorProperty,v-> v.getTranslationKey().translation());
            ComboBox<QuoteStyle>comboBox= ControlFactory.createComboBox(QuoteStyle.values(), escapeSignProperty,v-> v.getTranslationKey().translation());
            ComboBox<NumberFormatLocale>localeBox= ControlFactory.createComboBox(NumberFormatLocale.values(), localeProperty,v-> v.getTranslationKey().translation());
            Label encodingLabel= ControlFactory.createLabel(Bindings.createStringBinding(()-> Optional.ofNullable(encodingProperty.get())
                            .map(Charset::displayName).orElse("-"),
                    encodingProperty),new CellTag[]{});
            separatorBox.setMaxWidth(Double.MAX_VALUE);
            separatorBox.disableProperty().bind(progressRunningProperty);
            comboBox.setMaxWidth(Double.MAX_VALUE);
            comboBox.disableProperty().bind(progressRunningProperty);
            localeBox.setMaxWidth(Double.MAX_VALUE);
            localeBox.disableProperty().bind(progressRunningProperty);
            gridPane.add(ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_delimiter_character,separatorBox),0,0);
            gridPane.add(ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_escape_character,comboBox),1,0);
            gridPane.add(ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_locale,localeBox),2,0);
            gridPane.add(ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_encoding,encodingLabel),3,0);
        }

        if(fileFormat==FileFormat.EXCEL) {
            // The sheet chooser is visible and takes layout space only when the workbook has two
            // or more sheets.
            BooleanBinding visibility= Bindings.size(sheetList).greaterThan(1);
            ComboBox<String> sheetBox=ControlFactory.createComboBox(selectedSheetProperty,sheetList);
            VBox sheetWrapper=ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_sheet_name,sheetBox);
            sheetWrapper.visibleProperty().bind(visibility);
            sheetWrapper.managedProperty().bind(visibility);
            sheetWrapper.disableProperty().bind(progressRunningProperty);
            vBox.getChildren().add(sheetWrapper);
        }

        // True when no service is running and no format error is set; it gates the tables, the
        // bulk link and the marker hints.
        BooleanBinding isLoadingComplete=progressRunningProperty.not().and(formatProperty.isNull());

        missingValueBox=new MissingValueBox(selectedMatrixProperty);
        vBox.getChildren().add(missingValueBox);

        // the resulting binding is not used
        Bindings.createStringBinding(() -> {
            if(selectedMatrixProperty.get()!=null){
                if(selectedMatrixProperty.get().isInRange()){
                    return common_indicator_correlations.translation();
                }else{
                    return common_indicator_covariances.translation();
                }
            }
            return common_indicators.translation();
        },selectedMatrixProperty);

        // The bulk change link is offered only in indicator view, because it edits
        // indicatorObservableList.
        Hyperlink bulkChangeLink = ControlFactory.createLink(Translation.ImportDataFileDialog_bulk_change, ()->shoBulkEditDialog(indicatorObservableList));
        bulkChangeLink.visibleProperty().bind(isLoadingComplete.and(selectedMatrixProperty.isNull()));
        bulkChangeLink.managedProperty().bind(isLoadingComplete.and(selectedMatrixProperty.isNull()));
        BorderPane borderPane=new BorderPane();
        borderPane.setLeft(new HBox(10,
            new HBox(5, ControlFactory.createLabel(common_cases.translation() + ":",new CellTag[]{}), ControlFactory.createLabel(importProgress.asString(),new CellTag[]{CellTag.SUCCESS})),
            new HBox(5, ControlFactory.createLabel(common_missing.translation() + ":",new CellTag[]{}), ControlFactory.createLabel(numMissingProperty.asString(),new CellTag[]{CellTag.SUCCESS}))
        ));
        borderPane.setRight(bulkChangeLink);
        vBox.getChildren().add(borderPane);

        // The matrix table and the indicator table are mutually exclusive: which one shows depends
        // on whether selectedMatrixProperty is null.
        matrixDataTable=new ScaleEntryTable(selectedMatrixProperty);
        matrixDataTable.setMinWidth(800);matrixDataTable.setMaxHeight(Double.MAX_VALUE);
        matrixDataTable.visibleProperty().bind(isLoadingComplete.and(selectedMatrixProperty.isNotNull()));
        matrixDataTable.managedProperty().bind(isLoadingComplete.and(selectedMatrixProperty.isNotNull()));
        VBox.setVgrow(matrixDataTable,Priority.ALWAYS);
        vBox.getChildren().add(matrixDataTable);

        dataTable=new IndicatorTable(indicatorObservableList);
        dataTable.setMinWidth(800);dataTable.setMaxHeight(Double.MAX_VALUE);
        dataTable.visibleProperty().bind(isLoadingComplete.and(selectedMatrixProperty.isNull()));
        dataTable.managedProperty().bind(isLoadingComplete.and(selectedMatrixProperty.isNull()));
        VBox.setVgrow(dataTable,Priority.ALWAYS);
        vBox.getChildren().add(dataTable);

        MarkerHintBox markerHintBox=new MarkerHintBox();
        BooleanBinding markerBinding=isLoadingComplete.and(selectedMatrixProperty.isNull());
        markerHintBox.visibleProperty().bind(markerBinding);
        markerHintBox.managedProperty().bind(markerBinding);
        vBox.getChildren().add(markerHintBox);

        // The progress bar and its message replace nothing; they only appear while
        // progressRunningProperty is true.
        VBox progressWrapper= new VBox(10);
        progressWrapper.visibleProperty().bind(progressRunningProperty);progressWrapper.managedProperty().bind(progressRunningProperty);
        vBox.getChildren().add(progressWrapper);

        ProgressBar progressBar=new ProgressBar();
        progressBar.progressProperty().bind(progressProperty);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(progressBar,Priority.ALWAYS);
        progressWrapper.getChildren().add(progressBar);
        progressWrapper.getChildren().add(ControlFactory.createLabel(progressMessageProperty,new CellTag[]{}));

        FormatWarningBox formatWarningBox=new FormatWarningBox(formatProperty,issueProperty);
        vBox.getChildren().add(formatWarningBox);
        // Must come last, because the disable binding reads both tables, the missing value box and
        // the import preview built above.
        bindImportButton(importButton);
    }

    /**
     * One ScaleEditDialog result sets the same unit, minimum and maximum on every item; a
     * dismissed dialog changes nothing.
     */
    private void shoBulkEditDialog(ObservableList<ZentitleProvider> items) {
        new ScaleEditDialog().show().ifPresent(scale->{
            for(var e:items){
                e.setType(scale.getUnit());
                e.setMinValue(scale.getMin());
                e.setMaxValue(scale.getMax());
            }
        });
    }

    /**
     * Visible only while a format error is set; it shows the error's display name through
     * LinkSetter and the detailed message below it.
     */
    private final class FormatWarningBox extends VBox {
        private BooleanProperty isCsvFormat =new SimpleBooleanProperty(false);
        public FormatWarningBox(ObjectProperty<ImportError> formatProperty, StringProperty detailedMessage) {
            setMinHeight(200);
            setSpacing(10);
            visibleProperty().bind(formatProperty.isNotNull());
            managedProperty().bind(formatProperty.isNotNull());
            LinkSetter linkSetter =new LinkSetter();
            getChildren().add(linkSetter);
            Label detailLabel=ControlFactory.createLabel(detailedMessage, isCsvFormat);
            detailLabel.setPadding(new Insets(8));
            detailLabel.getStyleClass().add("bg-warning-muted");
            getChildren().add(detailLabel);
            // A null format only hides the box through the bindings; the previous text and flag
            // stay until the next non-null format.
            formatProperty.addListener((o,old,format)->{
                if(format!=null){
                    linkSetter.setMdString(format.getDisplayName());
                    isCsvFormat.set(format== ImportError.CSV_FORMAT);
                }
            });
        }

        /**
         * Gives each link node a hand cursor and opens targets starting with "http" in the
         * external browser; any other target does nothing on click.
         */
        private final class LinkSetter extends FilterColumn {

            @Override
            public void setLink(Node source,String link,String title) {
                source.setCursor(Cursor.HAND);
                source.setOnMouseClicked(event -> {
                    if(link.startsWith("http")){
                        SolriRelApplication.openUrlInExternalBrowser(link);
                    }
                });
            }
        }
    }
    /**
     * The filter consumes the action after calling onImport, so the button never closes the dialog
     * by itself; the dialog closes only from the task handlers.
     */
    private void bindImportButton(Button importButton){
        // handled here so the dialog stays open when the import is refused
        importButton.addEventFilter(ActionEvent.ACTION,evt-> {
            onImport();
            evt.consume();
        });
        // Disabled while a service runs, a format error is set, the visible table reports results
        // through hasResultsProperty, or the matrix cases value is missing or not positive.
        BooleanBinding any = progressRunningProperty.or(formatProperty.isNotNull())
                .or(matrixDataTable.visibleProperty().and(matrixDataTable.hasResultsProperty()))
                .or(dataTable.visibleProperty().and(dataTable.hasResultsProperty()))
                .or(missingValueBox.markerEnabledProperty().not());
        // Only a new import also requires the import preview to report a valid target.
        if(!changeMode){
            any=any.or(BooleanBinding.booleanExpression(importPreview.validProperty()).not());
        }
        importButton.disableProperty().bind(any);
    }

    /**
     * Change mode refuses while the item's file is in use; a new import first checks the format's
     * feature with the licensing provider and shows the locked-feature dialog when it is not
     * allowed.
     */
    private void onImport() {
        if(changeMode){
           if(Chart.isFileInUse(editWorkspace.getFile())){
               Dialogs.showWarning(Translation.ReportEditor_export_file_in_use_warning);
               return;
           }
        }else{
            if(!RandomServiceProvider.pickRandom().isAllowed(fileFormat.getFeature())){
                LockedFeatureDialog lockedFeatureDialog=new LockedFeatureDialog();
                lockedFeatureDialog.show();
                return ;
            }
        }
        // Change mode passes editWorkspace and the preview's target, while a new import passes
        // null for editWorkspace.
        ApplicationMain2 task=new ApplicationMain2(indicatorObservableList,selectedMatrixProperty.get(),editWorkspace,importPreview.getWorkspace(),importPreview.getFileName());
        // The dialog closes once the task succeeds or fails; a cancelled import leaves it open. The
        // task already holds the indicator list, the matrix, and the header and data rows from the
        // preview.
        // Usage is recorded only after a successful import and only outside change mode. Change
        // mode refreshes the licensing settings instead. The imported file becomes the
        // explorer's selection only when selectFile was requested and the task returned a file.
        Dialogs.runTaskWithDialog(true,task,t->{
            materialImported=true;
            dialog.close();
            if(!changeMode) {
                RandomServiceProvider.pickRandom().consume(fileFormat.getFeature());
            }
            if(changeMode){
                LicensingSettings.getInstance().refresh();
            }else {
                if (selectFile) {
                    AppSettingsProvider workspace = task.getValue();
                    if (workspace != null) {
                        com.solrirel.license4.ExplorerSelection.getInstance().setTags(java.util.List.of(workspace));
                    }
                }
            }
        },(t,a)->{
            // On failure the dialog closes before the error is shown; a null exception gives an
            // empty message.
            dialog.close();
            Dialogs.showError(Translation.PathModelEditor_an_unexpected_error_occured,Translation.UNTRANSLATED(a!=null?a.getMessage():""));
        },i->{
        });
    }

    /**
     * The three progress properties are unbound first so they follow only the new service, then
     * restart starts it.
     */
    private void bindTask(Service<?> readerService) {
        progressRunningProperty.unbind();progressProperty.unbind();progressMessageProperty.unbind();
        progressMessageProperty.bind(readerService.messageProperty());
        progressProperty.bind(readerService.progressProperty());
        progressRunningProperty.bind(readerService.runningProperty());
        readerService.restart();
    }

    /**
     * Clearing the format and issue first hides any old warning while the new read runs; runImport
     * is true only for the constructor's first preview.
     */
    private void reloadPreview(boolean runImport) {
        formatProperty.set(null);
        issueProperty.set(null);
        importProgress.unbind();importTotal.unbind();
        // In change mode the stored import settings go to the task; a new import passes null.
        InfoProvider task=new InfoProvider(tabularFileSource,runImport,indicatorObservableList,editWorkspace!=null?editWorkspace.getSettings():null);
        importProgress.bind(task.caseCountProperty());
        importTotal.bind(task.totalProperty());
        task.setOnSucceeded(t->{
            List<ZentitleProvider> items=task.getValue();
            // The matrix is derived from the same items, so a non-null result switches the view to
            // the matrix table even though the list is also filled.
            selectedMatrixProperty.set(ScaleGroups.toTextFlow(items));
            formatProperty.set(null);
            issueProperty.set(null);
            indicatorObservableList.clear();indicatorObservableList.addAll(items);
            // The count labelled missing is the sum of getMissingCellCount. matchingMarkerProperty, the
            // sum of getMissingCount, feeds the marker-matches text.
            numMissingProperty.set(items.stream().mapToInt(e->e.getMissingCellCount()).sum());
            matchingMarkerProperty.set(items.stream().mapToInt(e->e.getMissingCount()).sum());
        });
        task.setOnFailed(t->{
            // Only a TableReadException fills the warning box; any other error is reported, and
            // the tables stay shown but empty.
            indicatorObservableList.clear();
            Throwable ex=task.getException();
            if(ex instanceof TableReadException){
                TableReadException tableReadException=(TableReadException)ex;
                formatProperty.set(tableReadException.getDetectedFormat());
                issueProperty.set(tableReadException.getMessageText());
            }else{
                ErrorReporter.report(ex);
            }
        });
        bindTask(task);
    }

    /**
     * Shown only in matrix view, where it offers a cases field for the current matrix; its
     * hasValue flag gates the import button.
     */
    class MissingValueBox extends VBox{
        /**
         * Starts true so that indicator view, where no cases field exists, does not block the
         * import.
         */
        private BooleanProperty hasValue =new SimpleBooleanProperty(true);
        public MissingValueBox(ObjectProperty<ScaleGroup>selectedMatrixProperty) {
            visibleProperty().bind(selectedMatrixProperty.isNotNull());
            managedProperty().bind(selectedMatrixProperty.isNotNull());
            selectedMatrixProperty.addListener((o,old,v)->refreshField(selectedMatrixProperty.get()));
        }

        private void refreshField(ScaleGroup selectedMatrix) {
            // The field is rebuilt on every matrix change, and a null matrix leaves the box empty
            // and no cases to check.
            getChildren().clear();
            if(selectedMatrix==null){hasValue.set(true);return;}
            ObjectProperty<Integer> casesProperty= selectedMatrix.casesProperty();
            // The field accepts values from 1 up to Integer.MAX_VALUE and writes them into the
            // matrix's cases property.
            TextField cases=ControlFactory.createTextField(javafx.beans.property.IntegerProperty.integerProperty(casesProperty),1,Integer.MAX_VALUE);
            cases.setMaxWidth(90);
            getChildren().add(ControlFactory.createLabeledControl(common_cases,cases));
            hasValue.addListener((observable,old,val)->cases.pseudoClassStateChanged(Styles.STATE_DANGER,!val));
            casesProperty.addListener((observable,old,val)->hasValue.set(val!=null && val>0));
            // For example, a null or zero cases value marks the field as dangerous and disables
            // import, while 120 clears both.
            hasValue.set(casesProperty.getValue()!=null && casesProperty.getValue()>0);
        }

        public BooleanProperty markerEnabledProperty() {
            return hasValue;
        }
    }

    /**
     * With no marker set it offers a link that asks for one, and once a marker is set it shows how
     * many values match it, along with a reset link.
     */
    class MarkerHintBox extends VBox{
        public MarkerHintBox() {
            BooleanBinding noMarkerProperty = Bindings.isEmpty(missingValueProperty);
            BooleanBinding markerSetBinding=Bindings.isNotEmpty(missingValueProperty);
            TextFlow noMarkerFlow = TranslationTextKt.toActionTextFlow(Translation.ImportDataFileDialog_define_a_mv_marker_txt, ()->{
                TextInputDialog dialog=new TextInputDialog();
                dialog.setGraphic(null);dialog.setHeaderText(null);dialog.setContentText(null);dialog.setTitle(common_missing.translation());
                dialog.showAndWait().ifPresent(s->{
                    // Blank input is ignored, so the marker stays empty and no reload starts.
                    if(StringUtils.isNotBlank(s)) {
                        missingValueProperty.set(s);
                    }
                });
            });
            noMarkerFlow.getChildren().forEach(n-> n.getStyleClass().addAll("text","warning"));
            noMarkerFlow.visibleProperty().bind(noMarkerProperty);noMarkerFlow.managedProperty().bind(noMarkerProperty);
            TextFlow markerSetFlow = ControlFactory.createTextFlow(Translation.ImportDataFileDialog_your_marker_matches_txt, "text-underlined",missingValueProperty,
                    matchingMarkerProperty.asString());
            markerSetFlow.getChildren().forEach(n-> n.getStyleClass().addAll("text","success"));
            markerSetFlow.visibleProperty().bind(markerSetBinding);markerSetFlow.managedProperty().bind(markerSetBinding);
            Hyperlink resetBtn =ControlFactory.createLink(common_reset, ()->{
                // Setting the marker to null triggers a preview reload through the listener in
                // initReader and switches back to the no-marker text.
                missingValueProperty.set(null);
            });
            resetBtn.visibleProperty().bind(markerSetBinding);resetBtn.managedProperty().bind(markerSetBinding);

            getChildren().add(new HBox(10,noMarkerFlow,markerSetFlow,resetBtn));
        }
    }
    /**
     * Apply and cancel buttons are added, and the title depends on change mode or on the file
     * format.
     */
    private Dialog<Boolean> createDialog() {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setResizable(true);
        dialog.setDialogPane(new DialogPane());
        if(changeMode){
            dialog.setTitle(ImportDataFileDialog_change_settings.translation());
        }else {
            dialog.setTitle(fileFormat.getTitleKey().translation());
        }
        ButtonType cancelType = new ButtonType(common_cancel.translation(), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType importType=new ButtonType((changeMode? ImportDataFileDialog_update.translation(): ImportDataFileDialog_import.translation()),ButtonBar.ButtonData.APPLY);
        dialog.getDialogPane().getButtonTypes().addAll(importType,cancelType);

        importButton=(Button) dialog.getDialogPane().lookupButton(importType);
        // Every button maps to materialImported, so cancelling gives false unless an import
        // already succeeded.
        dialog.setResultConverter(b->materialImported);

        dialog.getDialogPane().setMinSize(850,600);
        return dialog;
    }

    /**
     * Applies the preferred theme, marks the owner's root busy when it is a BusyRootPane and
     * clears that when the dialog hides, then blocks modally until the dialog closes; the owner
     * must already have a scene.
     */
    public Optional<Boolean> show(Window owner) {
        LicenseManager2.getInstance().getPreferences().getTheme().install(dialog.getDialogPane());
        Parent root=owner.getScene().getRoot();
        if(root instanceof BusyRootPane){
            ((BusyRootPane)root).setBusy(true);
        }
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setOnHidden(event -> {
            if(root instanceof BusyRootPane){
                ((BusyRootPane)root).setBusy(false);
            }
        });
        return dialog.showAndWait();
    }

    /**
     * Used by the settings listeners, so only the constructor's preview runs with runImport set to
     * true.
     */
    private void reloadPreviewSettle() {
        reloadPreview(false);
    }
}
