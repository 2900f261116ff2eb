/*
 * Restyles elements through DefaultStyleAction, taking the style sheet from DefaultStyleFactory
 * built for the document's theme type. The constructor passes null to the superclass and keeps
 * addMarkers. createStyleSheet then hands addMarkers to the factory unchanged, beside a fixed true
 * argument, on every run.
 */
package com.solrirel.actions;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Gives every element of the model the default look of the model's colour scheme but keeps the colours it was given. The theme feature must be licensed; one undoable step.
 */
public class NoAutoColoringAction extends DefaultStyleAction {

	/**
	 * Set once at construction and passed on each createStyleSheet call.
	 */
	private final boolean addMarkers;

	public NoAutoColoringAction(EditorContext context, boolean addMarkers) {
		super(context, null);
		this.addMarkers = addMarkers;
	}

	@Override
	protected ToggleAction createStyleSheet(List<StyledElement> elements, ModelDocument document) {
		return DefaultStyleFactory.getInstance().createStyleSheet(elements, document.getThemeType(), true, addMarkers);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.PathModelEditor_restore_default_label_positions;
	}

	@Override
	public Icon getIcon() {
		return Icon.DEFAULT;
	}
}
