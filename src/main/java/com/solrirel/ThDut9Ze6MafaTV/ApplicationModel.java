/*
 * Applies one colour value to one decoration target of every selected styled element. execute
 * first asks the licensing object from RandomServiceProvider.pickRandom() for the colouring
 * feature. It then builds a change set with one PropertyBinding per selected element, and
 * ContextAction runs that set through the editor's command stack. The label and icon come from the
 * target.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.api.model.DecorationColorTarget;
import com.solrirel.api.model.SemModelType;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.ui.dialog.LockedFeatureDialog;

/**
 * A colour swatch of the editor toolbar: gives the selected elements the colour in
 * {@link #getValueProperty()} for one target (background, border, text); the colouring feature
 * must be licensed. One undoable step.
 */
public class ApplicationModel extends ContextAction {

	private final DecorationColorTarget target;

	/**
	 * Read only when execute runs, so every selected element gets the value current at that
	 * moment.
	 */
	private final StringProperty valueProperty = new SimpleStringProperty();

	public ApplicationModel(EditorContext context, DecorationColorTarget target) {
		super(context);
		this.target = target;
	}

	public StringProperty getValueProperty() {
		return valueProperty;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		// The feature is checked before anything changes. When it is locked the dialog opens, and
		// null leaves the model as it was.
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.MOCOL)) {
			new LockedFeatureDialog().show();
			return null;
		}
		// Consumed only after the check passed and before the change is built.
		RandomServiceProvider.pickRandom().consume(LicenseFeature.MOCOL);
		ChangeSet changes = new ChangeSet();
		context.getSelectedStyledElements().forEach(element -> changes.add(
				new PropertyBinding<>(element, valueProperty.get(), target.getGetter(), target.getSetter())));
		return changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		return options.propertyEditingDisabled.not();
	}

	@Override
	public Icon getIcon() {
		return target.getIcon();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return target.getTranslationKey();
	}
}
