/*
 * Exposes the chosen project as a read-only JavaFX property, so callers can observe changes to the
 * selection but cannot set it themselves.
 */
package com.solrirel.common;

import javafx.beans.property.ReadOnlyObjectProperty;

import com.solrirel.resources.core.Project;

/**
 * The workspace the program works in (the folder its projects lie in); empty while none is chosen.
 */
public interface ProjectSelection {

	ReadOnlyObjectProperty<Project> getSelectedProject();

}
