/*
 * Keeps the project explorer's current selection in one shared instance whose observable lists and
 * properties other code can bind to. Each setTags call refills the full list and splits it by type
 * into four typed lists. It then derives every flag and single-item property from those lists, so
 * nothing else writes these fields. The getters return the live fields themselves, so a listener
 * registered once keeps seeing each later selection.
 */
package com.solrirel.license4;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.ProjectSession;
import com.solrirel.integrity.verify.Workspace;

/**
 * What is selected in the project explorer. The explorer sets the selected items with
 * {@link #setTags(List)}; every other value follows from them.
 */
public class ExplorerSelection implements InfoProvider {

	/**
	 * Created eagerly and shared by every caller, so one setTags call changes what all listeners
	 * see.
	 */
	private static final ExplorerSelection INSTANCE = new ExplorerSelection();

	public static ExplorerSelection getInstance() {
		return INSTANCE;
	}

	/**
	 * The full selection in the order it was passed. Each typed list below keeps that order, and
	 * an item of none of the four types shows up only here.
	 */
	private final ObservableList<KeyStoreBase> tags = FXCollections.observableArrayList();
	private final ObservableList<Workspace> choices = FXCollections.observableArrayList();
	private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
	private final ObservableList<ProjectFolder> archived = FXCollections.observableArrayList();
	private final ObservableList<ProjectSession> options = FXCollections.observableArrayList();

	/**
	 * choice can come from a single selected Workspace or from the config of a single selected
	 * Attachment. primaryChoice is set only for a single selected Workspace.
	 */
	private final ObjectProperty<Workspace> choice = new SimpleObjectProperty<>();
	private final ObjectProperty<Workspace> primaryChoice = new SimpleObjectProperty<>();
	private final ObjectProperty<Attachment> profile = new SimpleObjectProperty<>();
	private final ObjectProperty<AppSettingsProvider> dataFile = new SimpleObjectProperty<>();
	private final ObjectProperty<ProjectDocument> document = new SimpleObjectProperty<>();

	private final BooleanProperty onlyFoldersSelected = new SimpleBooleanProperty();
	private final BooleanProperty editable = new SimpleBooleanProperty();
	private final BooleanProperty active = new SimpleBooleanProperty();
	private final BooleanProperty selected = new SimpleBooleanProperty();
	private final BooleanProperty loaded = new SimpleBooleanProperty();
	private final BooleanProperty profileSelected = new SimpleBooleanProperty();
	private final BooleanProperty choiceSelected = new SimpleBooleanProperty();
	private final BooleanProperty onlyReportsSelected = new SimpleBooleanProperty();

	@Override
	public void setTags(List<KeyStoreBase> items) {
		// Listeners see the changes in this order: the lists first, then the flags, then the
		// object properties. A listener on a flag that reads primaryChoice or profile therefore
		// still sees the previous value.
		tags.setAll(items);
		// Each filter keeps the item order, and an item that is an instance of several of these
		// types lands in every matching list.
		choices.setAll(items.stream().filter(Workspace.class::isInstance).map(Workspace.class::cast).toList());
		attachments.setAll(items.stream().filter(Attachment.class::isInstance).map(Attachment.class::cast).toList());
		archived.setAll(items.stream().filter(ProjectFolder.class::isInstance).map(ProjectFolder.class::cast).toList());
		options.setAll(items.stream().filter(ProjectSession.class::isInstance).map(ProjectSession.class::cast).toList());
		// True only when every item is a ProjectSession. Two sessions give 2 == 2 and true, while
		// a session plus a folder give 1 != 2 and false. The isEmpty guard stops 0 == 0 from
		// making an empty selection count.
		onlyReportsSelected.set(!items.isEmpty() && options.size() == items.size());

		boolean onlyProjects = !items.isEmpty() && choices.size() == items.size();
		boolean onlyFiles = !items.isEmpty() && attachments.size() == items.size();
		selected.set(!items.isEmpty());
		active.set(onlyProjects);
		editable.set(onlyFiles);
		onlyFoldersSelected.set(!items.isEmpty() && archived.size() == items.size());
		// One Workspace gives choiceSelected true and becomes primaryChoice below. Two Workspaces
		// give active true but choiceSelected false, so primaryChoice and choice end up null.
		choiceSelected.set(items.size() == 1 && onlyProjects);
		profileSelected.set(items.size() == 1 && onlyFiles);

		// get(0) is reached only when the flag holds, which needs exactly one item that is a
		// Workspace, so the list is never empty here.
		primaryChoice.set(choiceSelected.get() ? choices.get(0) : null);
		profile.set(profileSelected.get() ? attachments.get(0) : null);
		// the project the selection lies in, when it lies in one
		Workspace project = primaryChoice.get() != null ? primaryChoice.get()
				: profile.get() != null ? profile.get().getConfig() : null;
		choice.set(project);
		// dataFile and document are the single selected Attachment itself when it also implements
		// that type, and null otherwise. With no single Attachment selected, both are null.
		dataFile.set(profile.get() instanceof AppSettingsProvider ? (AppSettingsProvider) profile.get() : null);
		document.set(profile.get() instanceof ProjectDocument ? (ProjectDocument) profile.get() : null);
		loaded.set(document.get() != null);
	}

	@Override
	public ObservableList<KeyStoreBase> getTags() {
		// setTags refills this list in place rather than replacing it. Editing the list directly
		// does not update the typed lists or the flags.
		return tags;
	}

	@Override
	public ObjectProperty<Workspace> choiceProperty() {
		return choice;
	}

	@Override
	public ObservableList<ProjectFolder> getFolders() {
		return archived;
	}

	@Override
	public BooleanProperty onlyFoldersSelectedProperty() {
		return onlyFoldersSelected;
	}

	@Override
	public BooleanProperty editableProperty() {
		return editable;
	}

	@Override
	public BooleanProperty activeProperty() {
		return active;
	}

	@Override
	public BooleanProperty selectedProperty() {
		return selected;
	}

	@Override
	public BooleanProperty loadedProperty() {
		return loaded;
	}

	@Override
	public BooleanProperty profileSelectedProperty() {
		return profileSelected;
	}

	@Override
	public BooleanProperty choiceSelectedProperty() {
		return choiceSelected;
	}

	@Override
	public ObservableList<Attachment> getAttachments() {
		return attachments;
	}

	@Override
	public ObservableList<Workspace> getChoices() {
		return choices;
	}

	@Override
	public ObservableList<ProjectSession> getOptions() {
		return options;
	}

	@Override
	public ObjectProperty<AppSettingsProvider> dataFileProperty() {
		return dataFile;
	}

	@Override
	public ObjectProperty<ProjectDocument> documentProperty() {
		return document;
	}

	@Override
	public ObjectProperty<Attachment> profileProperty() {
		return profile;
	}

	@Override
	public ObjectProperty<Workspace> primaryChoiceProperty() {
		return primaryChoice;
	}

	/** Whether only saved reports are selected (two of them can be compared). */
	@Override
	public BooleanProperty onlyReportsSelectedProperty() {
		return onlyReportsSelected;
	}
}
