/*
 * A combo box over the project's data files. Its items are the given list itself, so changes to
 * that list show up in it. Its value is two-way bound to the editor's selection. Each file is
 * shown by its base name, and typed text is turned back into a file by matching that name.
 */
package com.solrirel.licensing.actions;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;
import javafx.util.StringConverter;

import org.apache.commons.io.FilenameUtils;

import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.licensing9.Translation;

/**
 * Chooses the data file the model in the editor is calculated with, from the data files of its
 * project; the choice is two-way bound to the editor's selected data file.
 */
class ItemSelector extends ComboBox<AppSettingsProvider> {

	ItemSelector(ListProperty<AppSettingsProvider> dataFiles, ObjectProperty<AppSettingsProvider> selected) {
		// The list passed in is the item list, not a copy, so additions and removals show up
		// directly.
		super(dataFiles);
		// Two-way binding lets the editor change the choice and lets the combo box change the
		// editor's selection.
		valueProperty().bindBidirectional(selected);
		setConverter(new StringConverter<>() {

			@Override
			public String toString(AppSettingsProvider dataFile) {
				// Null shows as empty text, which leaves room for the prompt text.
				return dataFile == null ? "" : displayName(dataFile);
			}

			@Override
			public AppSettingsProvider fromString(String name) {
				// The first file with a matching name is returned. "data.csv" and "data.xlsx" both
				// show as "data", so typing "data" always picks whichever comes first; no match
				// gives null.
				return dataFiles.stream().filter(f -> displayName(f).equals(name)).findFirst().orElse(null);
			}
		});
		setPromptText(Translation.PathModelEditor_select_dataset.translation());
		setTooltip(new Tooltip(Translation.PathModelEditor_available_data_files.translation()));
		// Disabled while the project has no data files.
		disableProperty().bind(dataFiles.emptyProperty());
	}

	/**
	 * @return The name a data file is shown with: its file name without the extension.
	 */
	static String displayName(AppSettingsProvider dataFile) {
		// For example, "survey.csv" gives "survey".
		return FilenameUtils.getBaseName(dataFile.getName());
	}
}
