/*
 * Applies one line style to each selected connection by adding one property binding per connection
 * to the returned ChangeSet. Its icon and label come from that style, and whether it is enabled
 * follows the connector editing option.
 */
package com.solrirel.actions;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.SemModelType;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.ui.dialog.LockedFeatureDialog;

/**
 * Gives the selected connections a line style (solid, dashed, dotted); the edge styling feature
 * must be licensed. One undoable step.
 */
public class ClassAnchor2 extends ContextAction {

	private final LineStyle lineStyle;

	/**
	 * Runs first in every execute call, even when the feature then turns out to be locked.
	 */
	private final Runnable preAction;

	public ClassAnchor2(EditorContext context, LineStyle lineStyle, Runnable preAction) {
		super(context);
		this.lineStyle = lineStyle;
		this.preAction = preAction;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		preAction.run();
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.MOEDG)) {
			new LockedFeatureDialog().show();
			// Null records no change.
			return null;
		}
		// The feature is consumed only after the check passes and before any change is made. An
		// empty selection still consumes it and returns an empty ChangeSet.
		RandomServiceProvider.pickRandom().consume(LicenseFeature.MOEDG);
		ChangeSet changes = new ChangeSet();
		context.getSelectedConnections().forEach(c -> changes.add(PropertyBinding.bindLineStyle(c, lineStyle)));
		return changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Returned as is, so the action's enabled state follows the option as it changes.
		return options.connectorEditingEnabled;
	}

	@Override
	public Icon getIcon() {
		return lineStyle.getIcon();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return lineStyle.getTranslationKey();
	}
}
