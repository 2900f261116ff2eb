/*
 * Restyles the whole model with the default look of the colour scheme given at construction.
 * execute first checks the MOTHM licence feature and shows a locked-feature dialog if it is not
 * allowed. Otherwise it consumes the feature and passes the document and all its flattened
 * elements to createStyleSheet, which subclasses can override. The action is always enabled.
 */
package com.solrirel.actions;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.SemModelType;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.LockedFeatureDialog;

/**
 * Gives every element of the model the default look (colours, borders, fonts, shapes) of a colour scheme. The theme feature must be licensed; one undoable step.
 */
public class DefaultStyleAction extends ContextAction {

	private final PathColorScheme colorScheme;

	public DefaultStyleAction(EditorContext context, PathColorScheme colorScheme) {
		super(context);
		this.colorScheme = colorScheme;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.MOTHM)) {
			new LockedFeatureDialog().show();
			// No change is built when the feature is locked.
			return null;
		}
		// The feature is consumed only after the check passes, and before the change is built.
		RandomServiceProvider.pickRandom().consume(LicenseFeature.MOTHM);
		ModelDocument document = context.getRootElement();
		List<StyledElement> elements = new ArrayList<>();
		// The document itself is styled too, placed ahead of its flattened elements.
		elements.add(document);
		elements.addAll(document.flattenElements());
		return createStyleSheet(elements, document);
	}

	/**
	 * @return The change that gives the elements their look.
	 */
	protected ToggleAction createStyleSheet(List<StyledElement> elements, ModelDocument document) {
		return DefaultStyleFactory.getInstance().createStyleSheet(elements, colorScheme, false, false);
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// A new property fixed at true, so the entry never greys out and the licence check happens
		// only on execution.
		return new SimpleBooleanProperty(true);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.PathModelEditor_restore_default_look_and_feel;
	}

	@Override
	public Icon getIcon() {
		return Icon.DEFAULT_COLORS;
	}
}
