/*
 * Adds a note node. Only a click on no element is answered with OPEN_DETAIL_DIALOG; createElement
 * then creates the POSTIT node and lets a PostitDialog decide which action, if any, comes back.
 * isEditable reports true.
 */
package com.solrirel.licensing8;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.ui.dialog.PostitDialog;

import javafx.geometry.Point2D;

public class PostItStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {

		ModelNode post = ConnectionFactory.createNode(ModelElementType.POSTIT, model, name, position);
		// When the dialog's show() result is empty, null is returned, so the caller receives no
		// action for this note.
		return new PostitDialog(post, true).show().orElse(null);
	}

	@Override
	public StepAvailability getAvailability(ModelElement clickedElement) {
		return clickedElement == null ? StepAvailability.OPEN_DETAIL_DIALOG : StepAvailability.NOT_POSSIBLE;
	}

	@Override
	public boolean isEditable() {
		return true;
	}
}
