package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.license.LicenseFeature;
import com.solrirel.ui.dialog.LockedFeatureDialog;
import com.solrirel.licensing.actions.OptionsModel;

import javafx.beans.value.ObservableBooleanValue;

public class BorderSizeMenuItem extends ContextAction {
	private int borderDelta;

	public BorderSizeMenuItem(EditorContext graphEditor, int borderDelta) {
		super(graphEditor);
		this.borderDelta = borderDelta;
	}

	@Override
	protected ToggleAction execute(EditorContext graphEditor) {
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.MOBOR)) {
			new LockedFeatureDialog().show();
			return null;
		} else {
			RandomServiceProvider.pickRandom().consume(LicenseFeature.MOBOR);
		}
		ChangeSet changeSet = new ChangeSet();
		graphEditor.getModel().flattenElements().forEach(styledElement -> {
			int newBorderWidth = Math.max(0, styledElement.getBorderWidth() + borderDelta);
			changeSet.add(new PropertyBinding<>(styledElement, newBorderWidth, StyledElement::getBorderWidth,
					StyledElement::setBorderWidth));
		});
		return changeSet;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel optionsModel) {
		return optionsModel.borderWidthEnabled;
	}

	@Override
	public Icon getIcon() {
		return borderDelta > 0 ? Icon.SIZE_INCREASE : Icon.SIZE_DECREASE;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return borderDelta > 0 ? Translation.PathModelEditorToolbar_increase_border_size
				: Translation.PathModelEditorToolbar_decrease_border_size;
	}

}
