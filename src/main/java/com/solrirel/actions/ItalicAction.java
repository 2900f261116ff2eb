/*
 * Builds the italic toggle by giving FontStyleToggleAction the italic getter and setter, the
 * option that tracks italics, the toolbar label and the icon.
 */
package com.solrirel.actions;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.Translation;

/**
 * Italic text of the selected elements: sets it on all of them unless all have it already, else clears it
 * on all; one undoable step.
 */
public class ItalicAction extends FontStyleToggleAction {

	public ItalicAction(EditorContext context) {
		// The option lambda picks the italic flag out of the options model, so the toggle's state
		// follows that flag.
		super(context, StyledElement::getFontItalic, StyledElement::setFontItalic, options -> options.italic, Translation.PathModelEditorToolbar_italic, Icon.ITALIC);
	}
}
