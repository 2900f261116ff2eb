package com.solrirel.licensing.actions;

import com.solrirel.api.model.Direction;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.GroupModel;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.license4.ReportEntry;
import com.solrirel.license4.ReportSession;
import com.solrirel.core.CalculationService;
import com.solrirel.license4.ShortcutRegistry;
import com.solrirel.crypto.KeyValueStore;
import com.solrirel.crypto.StoreKey;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing.AlgorithmMenuTask;
import com.solrirel.editor.CancelAction;
import com.solrirel.editor.ConvertAction;
import com.solrirel.ThDut9Ze6MafaTV.DeleteAction;
import com.solrirel.editor.FileRibbonAction;
import com.solrirel.editor.KeyCAction;
import com.solrirel.editor.KeyQAction;
import com.solrirel.editor.KeyRAction;
import com.solrirel.editor.KeyXAction;
import com.solrirel.editor.MoveAction;
import com.solrirel.editor.NewAction;
import com.solrirel.editor.RedoAction;
import com.solrirel.ThDut9Ze6MafaTV.LicensedPathModelAction;
import com.solrirel.ThDut9Ze6MafaTV.SelectAllAction;
import com.solrirel.editor.SelectToolAction;
import com.solrirel.editor.UndoAction;
import com.solrirel.license.LicenseFeature;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.integrity3.PreferenceSplitPane;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.license.core.ReportModel;
import com.solrirel.gui.model.model.ReportRequest;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.ViewRibbonAction;
import com.solrirel.licensecheck.MainToolBar;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.modeling.common.GroupEntry;
import com.solrirel.modeling.common.license.LicenseAware;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.licensing7.ModelConversion;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.input.KeyCode;

import org.apache.commons.collections4.CollectionUtils;

public class ModelEditorPane extends PreferenceSplitPane implements FileProvider, LicenseObserver, LicenseAware, KeyValueStore {

    private static ModelEditorPane INSTANCE = new ModelEditorPane();

    public static final int PREFERRED_WIDTH = 130;

    private ModelDocument model;

    private EditorContext editor;

    public ObjectProperty<AppSettingsProvider> selectedDataFile;
    
    public ListProperty<AppSettingsProvider> dataFiles = new SimpleListProperty<>(FXCollections.observableArrayList());

    private BooleanProperty enabled = new SimpleBooleanProperty(true);

    private BooleanProperty dirty = new SimpleBooleanProperty();
    
    private BooleanProperty rerunAlgorithmAutomatically = new SimpleBooleanProperty();
    
    private BooleanProperty openReportFromCalculationDialog = new SimpleBooleanProperty();
    
    private BooleanProperty reportAvailable = new SimpleBooleanProperty();

    private BooleanProperty groupsAvailable = new SimpleBooleanProperty();
    
    public ObjectProperty<SemModelType> editorType = new SimpleObjectProperty<>();
    
    public ObjectProperty<EditorContext> selectedEditor = new SimpleObjectProperty<>();

    public ObjectProperty<EditorTool> selectedAction = new SimpleObjectProperty<>();

    private ObjectProperty<ReportEntry> result = new SimpleObjectProperty();
    
    private ObjectProperty<AlgorithmType> reportTask = new SimpleObjectProperty<>();

    public static ModelEditorPane getInstance() {
        return ModelEditorPane.INSTANCE;
    }

    private ModelEditorPane() {
        super(com.solrirel.api.preferences.LicensePreferences::getDividerPositionModelEditor, (prefs, r) -> {
            prefs.setDividerPositionModelEditor(r);
        });
        getStyleClass().add("modeleditor");
        SimpleEventBus.getInstance().report(this);

        this.selectedAction.addListener((v, o, tool) -> {
            if (tool != null && editor != null) {
                editor.selectTool(tool);
            }
        });
        
        openReportFromCalculationDialog.set(LicenseManager2.getInstance().getPreferences().getOpenReportFromCalculationDialog());
        openReportFromCalculationDialog.addListener((v, o, l) -> {
            LicenseManager2.getInstance().applyPreferences(preferences -> preferences.setOpenReportFromCalculationDialog(l));
        });
        
        rerunAlgorithmAutomatically.set(LicenseManager2.getInstance().getPreferences().getRerunAlgorithmAutomatically());
        rerunAlgorithmAutomatically.addListener((v, o, l) -> {
            LicenseManager2.getInstance().applyPreferences(preferences -> preferences.setRerunAlgorithmAutomatically(l));
            runIfNeeded(true);
        });
    }

    public BooleanProperty getEnabled() {
        return enabled;
    }

    @Override
    public void refreshOnActivate(boolean active) {
        if (active) {
            this.model.refreshLinks();
            this.model.setModified(false);
            this.model.refreshAll(true);
            runIfNeeded(true);
        }
    }
    
    private void runIfNeeded(boolean fromOwnPane) {
        if (model == null || reportTask == null) {
            return;
        }
        if (rerunAlgorithmAutomatically.get()) {
            AlgorithmType v = reportTask.get();
            if (v != null) {
                new LicensedPathModelAction(v, false, true, fromOwnPane, null).execute();
                return;
            }
        }
        if (fromOwnPane) {
            CalculationService.getInstance().run();
        }
    }

    @Override
    public BooleanProperty validProperty() {
        return this.dirty;
    }
    
    public BooleanProperty getRerunAlgorithmAutomatically2() {
        return this.rerunAlgorithmAutomatically;
    }
    
    public BooleanProperty getOpenReportFromCalculationDialog2() {
        return this.openReportFromCalculationDialog;
    }
    
    public boolean exportDataFile() {
        ExportPreparer.prepare();
        return ModelFileService.getInstance().save(getEditorContext().getModel(), model.getOwner().getFile().toPath(), true);
    }

    public AppSettingsProvider getSelectedDataFile() {
        return this.selectedDataFile.get();
    }
    
    public BooleanProperty getGroupsAvailable() {
        return this.groupsAvailable;
    }
    
    public BooleanProperty getReportAvailable() {
        return this.reportAvailable;
    }
    
    @Override
    public EditorContext getEditorContext() {
        return this.editor;
    }

    public ModelDocument getModel() {
        return model;
    }

    @Override
    public boolean isBusy() {
        return dirty.get();
    }
    
    private void updateFromDataFile(AppSettingsProvider v) {
        boolean reportAvailable = false;
        boolean groupsAvailable = false;
        Map<String, IndicatorDetails> indicators = new HashMap<>();
        if (v != null) {
            if (!v.getName().equals(this.model.getDataFileId())) {
                model.setDataFileId(v.getName());
                this.dirty.set(true);
            }
            AppSettings set = v.getSettings();
            if (set.isComplete()) {
                reportAvailable = true;
                if (set.getNumberOfCases() > 100) {
                    reportAvailable &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.UNLDF);
                }
                if (set.isCovarianceData()) {
                    reportAvailable &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.DFCOV);
                }
                else {
                    reportAvailable &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.DFRAW);
                }
            }
            
            if (reportAvailable) {
                List<IndicatorDetails> validIndicators = set.getValidIndicators();
                if (validIndicators != null && !validIndicators.isEmpty()) {
                    for (IndicatorDetails ind : validIndicators) {
                        indicators.put(ind.getName(), ind);
                    }
                }
                GroupModel groupModel = set.getGroupModel();
                groupsAvailable = groupModel != null && CollectionUtils.isNotEmpty(groupModel.getGroups());
            }
        }
        else {
            this.reportAvailable.set(false);
            this.groupsAvailable.set(false);
        }
        this.reportAvailable.set(reportAvailable);
        this.groupsAvailable.set(groupsAvailable);
        editor.getModel().bindSettings(indicators);
        editor.getModel().getEditorType().behavior().findGroupById(editor.getModel()).ifPresent(g -> {
            g.activate();
        });
        editor.getModel().refreshAll(true);
        runIfNeeded(false);
    }
    
    /**
     * Before the open model gives its place to another: with unsaved changes the user is asked as
     * when the editor closes; yes saves them, no drops them. False when the user cancels, and the
     * model stays open with its changes.
     */
    public boolean confirmRelease() {
        if (isBusy()) {
            Dialogs.ConfirmChoice choice = Dialogs.confirm(Translation.CloseActiveEditorHandler_there_are_unsaved_changes_ff);
            if (choice == Dialogs.ConfirmChoice.CANCEL) {
                return false;
            }
            if (choice == Dialogs.ConfirmChoice.YES) {
                onDispose();
            }
        }
        return true;
    }

    public void setModel(ModelDocument model) {
        // the model open before gives its place to this one
        if (this.model != null) {
            clear2();
        }
        this.model = model;
        this.editor = new EditorContext(model);
        this.selectedEditor.set(this.editor);
        this.editor.toolProperty().addListener((v, o, tool) -> this.selectedAction.set(tool));
        
        loadDataFiles();
        
        this.result = new SimpleObjectProperty();
        this.result.addListener((v, o, l) -> {
            if (l != null && l.getProject() != null) {
                reportTask.set(l.getAlgorithm());
                if (!ReportSession.getInstance().getEntries().contains(l)) {
                    ReportSession.getInstance().getEntries().add(0, l);
                }
            }
            else {
                this.reportTask.set(null);
                this.model.refreshLinks();
                this.model.setModified(false);
            }
        });

        getItems().add(new PathModelEditorPane(model, this.editor, this.selectedDataFile, dataFiles, this.result));
        getItems().add(new ToggleToolPanel(this.editor, model, result, enabled));
        this.dirty.bindBidirectional(model.modifiedProperty());
        model.getEditorType().behavior().findGroupById(model).ifPresent(g -> {
            g.activate();
        });
        model.refreshAll(true);

        this.editorType.set(model.getEditorType());
        this.selectedAction.set(EditorTool.forEditor(model.getEditorType()).get(0));

        this.dirty.set(false);
        
        (new AppEntry()).register(editor, editor.getMenu()::add);

        editor.getMenu().add(this);
        
        ApiException.getInstance().schedule(() -> {
            ModelDocument m = editor.getModel();
            m.getGroups().stream().map(g -> new GroupEntry(m, g)).forEach(entry -> {
                editor.getMenu().add(entry);
            });
        });
    }
    
    private void loadDataFiles() {
        assert(model != null);
        
        this.dataFiles.clear();
        model.getOwner().getConfig()
            .listTypes()
            .stream()
            .filter((dataFile) -> (dataFile.getResources() != null))
            .forEach(this.dataFiles::add);
        selectedDataFile = new SimpleObjectProperty<>();
        if (!CollectionUtils.isEmpty(dataFiles)) {
            String dataFileId = model.getDataFileId();
            AppSettingsProvider dataFile = dataFiles.stream().filter(el -> el.getName().equals(dataFileId)).findFirst().orElse(dataFiles.get(0));
            selectedDataFile.set(dataFile);
            updateFromDataFile(dataFile);
        }
        else {
            updateFromDataFile(null);
        }
        
        // the selector of a model open before still hears the shared list; only this one's choice counts
        this.selectedDataFile.addListener((v, o, l) -> {
            if (v == selectedDataFile) {
                updateFromDataFile(l);
            }
        });
    }

    public void clear2() {
        this.getItems().clear();
        this.model = null;
        this.editor = null;
        this.selectedEditor.set(null);
        this.result = null;
        this.editorType.set(null);
        this.selectedDataFile = null;
        this.selectedAction.set(null);
        this.dataFiles.clear();
        this.reportTask.set(null);
    }
    
    public synchronized void startCalculation(AppSettingsProvider dataFile, AlgorithmType v, LocalizedMessage callback, Map<String, ReportModel> editors, boolean bootstrap, boolean manualStart) {
        if (isRunningFromIde()) {
            return;
        }
        Platform.runLater(() -> {
            List<ModelDocument> samples = new ArrayList<>();
            ModelDocument dm = ModelFileService.getInstance().duplicate(this.model);

            dm.setOwner(this.model.getOwner());
            samples.add(dm);

            ReportModel setup = editors.values().iterator().next();
            List<ProjectDocument> data = setup.getSubReports();
            if (CollectionUtils.isNotEmpty(data)) {
                for (ProjectDocument descriptor : data) {
                    ModelDocument d1 = ModelFileService.getInstance().load(descriptor.getFile().toPath());
                    d1.setOwner(this.model.getOwner());
                    samples.add(d1);
                }
            }
            List<String> labels = setup.getLabels();
            if (labels != null && labels.size() == samples.size()) {
                for (int i = 0; i < samples.size(); i++) {
                    samples.get(i).setNameInReport(labels.get(i));
                }
            }
            else {
                samples.forEach((s) -> {
                    s.setNameInReport(com.solrirel.licensing9.Translation.Report_graphic.translation());
                });
            }
            ReportRequest request = new ReportRequest(UUID.randomUUID().toString(), 
                    "4.1.1.1", editors, model, samples,
                    model.getOwner().getConfig().getName(),
                    ((ProjectDocument)model.getOwner()).getName(),
                    model.getOwner().getName(),
                    dataFile.getName(),
                    dataFile.getName(), v);
            request.initialize();
            ReportEntry outcome = CalculationService.getInstance().submit(request);

            this.result.set(outcome);
            if (!manualStart && this.openReportFromCalculationDialog.get()) {
                CalculationService.getInstance().openReport(request);
            }
        });
    }

    @Override
    public final void onDispose() {
        boolean success = exportDataFile();
        dirty.set(!success);
    }

    @Override
    public void bindShortcuts(ToolbarItem item, ShortcutRegistry shortcuts) {
        List<EditorTool> lst = EditorTool.forEditor(this.model.getEditorType());
        
        for (int i = 0; i < lst.size(); i++) {
            SelectToolAction r = new SelectToolAction(lst.get(i));
            if (i == 0) {
                shortcuts.bindPlain(KeyCode.ESCAPE, r);
            }
            shortcuts.bindAlt(KeyCode.getKeyCode("" + (i + 1)), r);
            shortcuts.bindShortcut(KeyCode.getKeyCode("" + (i + 1)), r);
        }
        shortcuts.bindPlain(KeyCode.DELETE, new DeleteAction(this.editor));
        shortcuts.bindPlain(KeyCode.ESCAPE, new CancelAction(this.editor, true));
        shortcuts.bindAlt(KeyCode.getKeyCode("W"), new MoveAction(this.editor, Direction.TOP));
        shortcuts.bindAlt(KeyCode.getKeyCode("S"), new MoveAction(this.editor, Direction.BOTTOM));
        shortcuts.bindAlt(KeyCode.getKeyCode("A"), new MoveAction(this.editor, Direction.LEFT));
        shortcuts.bindAlt(KeyCode.getKeyCode("D"), new MoveAction(this.editor, Direction.RIGHT));
        shortcuts.bindAlt(KeyCode.getKeyCode("X"), new KeyXAction(this.editor));
        shortcuts.bindAlt(KeyCode.getKeyCode("C"), new KeyCAction(this.editor));
        shortcuts.bindAlt(KeyCode.getKeyCode("Q"), new KeyQAction(this.editor));
        shortcuts.bindAlt(KeyCode.getKeyCode("R"), new KeyRAction(this.editor));
        shortcuts.bindShortcut(KeyCode.getKeyCode("A"), new SelectAllAction(this.editor));
        shortcuts.bindShortcut(KeyCode.getKeyCode("N"), new NewAction(this.editor));
        shortcuts.bindShortcut(KeyCode.getKeyCode("Z"), new UndoAction(this.editor));
        shortcuts.bindShortcut(KeyCode.getKeyCode("Y"), new RedoAction(this.editor));
        shortcuts.bindShortcut(KeyCode.getKeyCode("S"), new FileRibbonAction(this));
    }

    @Override
    public void onHidden(ToolbarItem s) {

    }

    @Override
    public void onShown(ToolbarItem s) {
        
        MainToolBar v = MainToolBar.getInstance();
        v.clearItems();
        v.addBrand(ReportSession.getInstance().getBrandAction());
        v.addMenuAction(new FileRibbonAction(this));
        v.addMenuAction(new AlgorithmMenuTask(getScene(), model.getEditorType()));
        if (ModelConversion.supportedTargets(model.getEditorType()).length > 0) {
            if (RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.CONVM)) {
                v.addMenuAction(new ConvertAction());
            }
        }
        v.addMenuAction(new ViewRibbonAction(getScene(), model.getEditorType()));
        v.addAction(model.getEditorType());
        v.resetTheme(editorType.get());
        super.toFront();
    }

    @Override
    public void put(StoreKey k, Object e) {
        if (model == null) {
            return;
        }
        List<AppSettingsProvider> files = model.getOwner().getConfig().listTypes();
        // the files still there keep their place, so the data file chosen stays chosen without a
        // change of data file (which would re-run the last algorithm)
        this.dataFiles.removeIf(file -> !files.contains(file));
        files.stream().filter(file -> !this.dataFiles.contains(file)).forEach(this.dataFiles::add);
    }

    @Override
    public Set<StoreKey> keys() {
        return Set.of(StoreKey.RESOURCE_ADDED);
    }
    
    // true only when the code source is a jar that has no manifest
    private boolean isRunningFromIde() {
        try {
            URL u = ModelEditorPane.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

            URL wrapped;
            if (!u.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))) {
                wrapped = new URL(StringDecoder.decode("") + u.toString() + StringDecoder.decode(""));
            }
            else {
                wrapped = u;
            }
            JarURLConnection connection = (JarURLConnection) wrapped.openConnection();
            connection.setUseCaches(false);

            final JarFile jarFile = connection.getJarFile();
            return jarFile != null && jarFile.getManifest() == null;
        } catch (Throwable t) {
        }
        return false;
    }
}
