/*
 * The contract for a creation tool. The answer from getAvailability decides what a click does: ask
 * for a name first, create at once, let the step open its own dialog, or do nothing. createElement
 * then returns the command that does the creating. The two defaults let a rule offer a
 * measurement-model command and decide whether to return to the selection tool.
 */
package com.solrirel.licensing8;

import java.util.Optional;

import javafx.geometry.Point2D;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * What a node tool of the editor creates where the user clicks (see
 * {@link com.solrirel.core.factory.NodeFactoryRegistry}).
 */
public interface ConnectionRule {

	/**
	 * What a click on an element (null for the empty canvas) does with the tool.
	 */
	enum StepAvailability {
		/** Ask for a name first, then create. */
		ASK_FOR_NAME,
		/** Create at once. */
		CREATE,
		/** Create through a dialog the step opens itself. */
		OPEN_DETAIL_DIALOG,
		/** Nothing can be created on this element. */
		NOT_POSSIBLE
	}

	StepAvailability getAvailability(ModelElement clickedElement);

	/**
	 * @return The command that creates the element, or null if nothing is created.
	 */
	ToggleAction createElement(ModelDocument model, ModelElement clickedElement, Point2D position, String name);

	/**
	 * The measurement model command for the construct the step creates; none by default.
	 */
	default Optional<ToggleAction> findExisting(ModelDocument model, ModelNode latent) {
		// Rules whose elements have no measurement model need not override this.
		return Optional.empty();
	}

	/**
	 * @return <code>true</code> if the editor goes back to the selection tool after creating.
	 */
	default boolean isEditable() {
		return false;
	}
}
