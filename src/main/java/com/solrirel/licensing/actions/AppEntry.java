/*
 * Registers one callback through the given consumer that receives an active flag. When the
 * callback gets false, it clears the editor's selection and makes the selection tool current. When
 * it gets true, it does nothing.
 */
package com.solrirel.licensing.actions;

import java.util.function.Consumer;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.modeling.common.license.LicenseAware;

/**
 * What every model editor does when it is left or comes back: leaving it ends the selection and
 * an unfinished gesture of a tool (the selection tool is current again on return).
 */
final class AppEntry {

	/**
	 * Registers the editor's own part through <code>registration</code>.
	 */
	void register(EditorContext editor, Consumer<LicenseAware> registration) {
		// This lambda is the LicenseAware handed to registration; it acts only when called with
		// false.
		registration.accept(active -> {
			if (!active) {
				editor.getSelectionModel().clear();
				editor.selectTool(EditorTool.SELECTION);
			}
		});
	}
}
