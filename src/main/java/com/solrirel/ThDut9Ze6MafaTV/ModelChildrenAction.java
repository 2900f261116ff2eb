package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.license.LicenseFeature;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.ui.dialog.LockedFeatureDialog;

import javafx.beans.value.ObservableBooleanValue;

public class ModelChildrenAction extends ContextAction {

	private ConnectionDecorationType modelNode;
	private Runnable preAction;

	public ModelChildrenAction(EditorContext context, ConnectionDecorationType modelNode, Runnable preAction) {
		super(context);
		this.modelNode = modelNode;
		this.preAction = preAction;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		preAction.run();
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.MOEDG)) {
			new LockedFeatureDialog().show();
			return null;
		}
		RandomServiceProvider.pickRandom().consume(LicenseFeature.MOEDG);
		ChangeSet changes = new ChangeSet();
		context.getModel().getElementsOfType(Connection.class)
				.forEach(connector -> changes.add(PropertyBinding.bindTargetDecoration(connector, modelNode)));
		return changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType currentModelType, OptionsModel options) {
		return options.connectorEditingEnabled;
	}

	@Override
	public Icon getIcon() {
		return modelNode.getIcon(false);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return modelNode.getTranslationKey();
	}

}
