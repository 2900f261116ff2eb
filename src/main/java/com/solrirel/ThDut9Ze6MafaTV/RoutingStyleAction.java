/*
 * Editor action that applies one routing style to every connection in the current document.
 * Running it first calls the supplied callback, then checks the MOEDG license feature. When that
 * feature is not allowed, a locked-feature dialog is shown and null is returned. Otherwise the
 * feature is consumed and a change set is built with one property binding per connection. Its
 * enabled state follows options.routingStyleEnabled, and its icon and label come from the style
 * itself.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.api.model.RoutingStyle;
import com.solrirel.api.model.SemModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.ui.dialog.LockedFeatureDialog;

public class RoutingStyleAction extends ContextAction {

	private RoutingStyle routingStyle;
	private Runnable onApply;

	public RoutingStyleAction(EditorContext context, RoutingStyle routingStyle, Runnable onApply) {
		super(context);
		this.routingStyle = routingStyle;
		this.onApply = onApply;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		// The callback runs before the license check, so it fires even when the feature is locked.
		onApply.run();
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.MOEDG)) {
			new LockedFeatureDialog().show();
			return null;
		} else {
			RandomServiceProvider.pickRandom().consume(LicenseFeature.MOEDG);
			final ChangeSet changes = new ChangeSet();
			// Each binding pairs a connection with the target style and with the connection's
			// getter and setter. An empty document yields an empty change set, not null.
			context.getDocument().getElementsOfType(Connection.class).forEach(connector ->
					changes.add(new PropertyBinding<>(connector, routingStyle, Connection::getRoutingStyle, Connection::setRoutingStyle))
			);
			return changes;
		}
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType model, OptionsModel options) {
		return options.routingStyleEnabled;
	}

	@Override
	protected BooleanExpression selectedBinding(EditorContext context, OptionsModel options) {
		// True only when every connector already uses this style, and also when there are no
		// connectors. Recomputed only when options.routingStyleEnabled changes.
		return Bindings.createBooleanBinding(
				() -> context.getDocument().getElementsOfType(Connection.class).stream()
						.map(Connection::getRoutingStyle)
						.allMatch(r -> r == routingStyle), options.routingStyleEnabled);
	}

	@Override
	public Icon getIcon() {
		return routingStyle.getIcon();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return routingStyle.getTranslationKey();
	}
}
