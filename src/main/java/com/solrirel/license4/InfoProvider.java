/*
 * Exposes a UI's selection and loading state as JavaFX observable properties and lists: boolean
 * flags, object properties holding the current workspace, document, settings provider and
 * attachment, and lists of folders, attachments, workspaces, sessions and key stores. Each default
 * getter reads the current value of its matching property, and getActiveChoice combines two
 * selection flags to pick one workspace.
 */
package com.solrirel.license4;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;

public interface InfoProvider {
    ObjectProperty<com.solrirel.integrity.verify.Workspace> choiceProperty();

    ObservableList<com.solrirel.integrity.verify.ProjectFolder> getFolders();

    default com.solrirel.integrity.verify.Workspace getChoice() { return choiceProperty().get(); }

    default com.solrirel.integrity.verify.AppSettingsProvider getDataFile() { return dataFileProperty().get(); }

    default com.solrirel.integrity.verify.ProjectDocument getDocument() { return documentProperty().get(); }

    default com.solrirel.integrity.verify.Workspace getPrimaryChoice() { return primaryChoiceProperty().get(); }

    default com.solrirel.integrity.verify.Attachment getProfile() { return profileProperty().get(); }

    BooleanProperty onlyFoldersSelectedProperty();

    BooleanProperty editableProperty();

    BooleanProperty activeProperty();

    BooleanProperty selectedProperty();

    BooleanProperty loadedProperty();

    BooleanProperty profileSelectedProperty();

    BooleanProperty choiceSelectedProperty();

    ObservableList<com.solrirel.integrity.verify.Attachment> getAttachments();

    ObservableList<com.solrirel.integrity.verify.Workspace> getChoices();

    ObservableList<com.solrirel.integrity.verify.ProjectSession> getOptions();

    /**
     * The choice flag is checked first, so when both flags are true the primary choice wins; when
     * neither is true the result is null.
     */
    default com.solrirel.integrity.verify.Workspace getActiveChoice() {
        if (choiceSelectedProperty().get()) {
            return getPrimaryChoice();
        }
        if (profileSelectedProperty().get()) {
            // Requires profileProperty to hold a non-null attachment whenever profileSelected is
            // true, since getConfig is called on it directly.
            return getProfile().getConfig();
        }
        return null;
    }

    ObservableList<com.solrirel.integrity.verify.KeyStoreBase> getTags();

    ObjectProperty<com.solrirel.integrity.verify.AppSettingsProvider> dataFileProperty();

    ObjectProperty<com.solrirel.integrity.verify.ProjectDocument> documentProperty();

    ObjectProperty<com.solrirel.integrity.verify.Attachment> profileProperty();

    /**
     * Kept apart from choiceProperty; getActiveChoice reads this property, not that one.
     */
    ObjectProperty<com.solrirel.integrity.verify.Workspace> primaryChoiceProperty();

    void setTags(List<com.solrirel.integrity.verify.KeyStoreBase> tags);

    BooleanProperty onlyReportsSelectedProperty();
}
