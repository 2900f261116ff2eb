/*
 * Dialog for creating a new model file: the user picks a workspace, a model type from the offered
 * array and a base file name. On save it returns an EditorContext built from the trimmed name plus
 * the type's extension. A listener on each of the three properties revalidates the name and stores
 * any problem text in targetFileName. That text is shown with the name field and disables Save
 * while it is non-empty.
 */
package com.solrirel.ui.dialog;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.ReportServices;
import com.solrirel.util.base.files.FileNames;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.Workspace;

public class NewModelFileDialog extends BaseDialog<EditorContext> {
    private SemModelType[] models;
    private ObjectProperty<Workspace> project = new SimpleObjectProperty<>();
    private SimpleStringProperty fileName = new SimpleStringProperty();
    private ObjectProperty<SemModelType> modelType = new SimpleObjectProperty<>();
    private StringProperty targetFileName = new SimpleStringProperty();

    public NewModelFileDialog(Workspace project, SemModelType[] models, SemModelType modelType) {
        super(Translation.NewModelFileNameDialog_create_a_new_model_file, DialogAction.cancel, DialogAction.save);
        this.models= models;
        // A type that is not among the offered (licensed) ones is not taken over.
        modelType = ArrayUtils.contains(models, modelType) ? modelType : null;
        this.project.set(project);
        this.modelType.set(modelType);
        // The default name is the type's translated short name in lower case; for example, a short
        // name of "Process" gives "process".
        this.fileName.set(modelType!=null?modelType.getShortName().translation().toLowerCase():"");
        this.project.addListener((ChangeListener<? super Workspace>) (observable, oldValue, newValue) -> updateFileName());
        this.fileName.addListener((ChangeListener<? super String>) (observable, oldValue, newValue) -> updateFileName());
        this.modelType.addListener((ChangeListener<? super SemModelType>) (observable, oldValue, newValue) -> updateFileName());

        // Listeners fire only on later changes, so the initial values are validated explicitly
        // here.
        updateFileName();
    }

    @Override
    protected ObservableValue<Boolean> disableCondition(DialogAction action) {
        if(action == DialogAction.save){
            // Save is enabled only when a type and a workspace are set and no problem text is
            // present; a null targetFileName counts as empty.
            return modelType.isNull().or(project.isNull()).or(targetFileName.isNotEmpty());
        }else{
            return null;
        }
    }

    @Override
    protected EditorContext convertResult(DialogAction action) {
        if(action == DialogAction.save){
            // Surrounding whitespace is trimmed before the dot and extension are added, so " model
            // " with extension "x" becomes "model.x".
            return new EditorContext(this.project.get(), StringUtils.trim(fileName.get()) + "." + modelType.get().getFileExtension(), modelType.get());
        }else{
            return null;
        }

    }

    @Override
    protected void buildContent(VBox content) {
        List<Workspace> workspaces = ReportServices.getInstance().getProjectManager().getWorkspaces();

        ComboBox<Workspace> projectBox = ControlFactory.createComboBox(workspaces.toArray(new Workspace[workspaces.size()]), project, KeyStoreBase::getName);
        projectBox.setMaxWidth(Double.MAX_VALUE);
        content.getChildren().add(ControlFactory.createLabeledControl(Translation.NewModelFileNameDialog_project, projectBox));

        ComboBox<SemModelType> modelTypeBox = ControlFactory.createComboBox(models, modelType, (t) -> t.getShortName().translation());
        modelTypeBox.setMaxWidth(Double.MAX_VALUE);
        content.getChildren().add(modelTypeBox);
        content.getChildren().add(ControlFactory.createLabeledControl(Translation.NewModelFileNameDialog_model_type, modelTypeBox));

        TextField fileNameField = ControlFactory.createTextField(fileName);
        // The name field stays disabled until both a workspace and a type are chosen, matching
        // updateFileName, which skips validation until then.
        fileNameField.disableProperty().bind(project.isNull().or(modelType.isNull()));
        content.getChildren().add(fileNameField);
        content.getChildren().add(ControlFactory.createFormField(Translation.NewModelFileNameDialog_file_name, targetFileName, fileNameField));

        // Focus goes to the first control still missing a value and is deferred with runLater
        // until after this build step returns.
        if (modelType.get() == null) {
            Platform.runLater(modelTypeBox::requestFocus);
        } else if (project.get() == null) {
            Platform.runLater(projectBox::requestFocus);
        } else {
            Platform.runLater(fileNameField::requestFocus);
        }
    }

    private void updateFileName(){
        // With no workspace or type there is nothing to validate against, and any earlier problem
        // text is left as it was.
        if(project.get() == null || modelType.get() == null){
            return;
        }

        Optional<LocalizedMessage> problem = FileNames.validateFileName(project.get(), fileName.get(), modelType.get().getFileExtension());
        // An empty Optional sets the problem text to null, which re-enables Save if the other
        // conditions hold.
        targetFileName.set(problem.map(LocalizedMessage::translation).orElse(null));
    }
}
