/*
 * Save menu action whose disabled state and label both follow the report session's saved flag.
 * While the flag is true, the item is disabled and reads as saved. Otherwise it reads as save.
 * Running it checks the REINT license feature. If the feature is allowed, the action configures
 * CompareState, consumes the feature and opens a save dialog for the result currently shown. If
 * not, it shows the locked-feature dialog.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;


public class SaveAction extends MenuAction {
	private BooleanProperty saveEnabled = com.solrirel.license4.ReportSession.getInstance().savedProperty();

	@Override
	public BooleanExpression disabledProperty() {
		return saveEnabled;
	}

	@Override
	public  StringExpression getTextExpression() {
		// The binding lists saveEnabled as its dependency, so the label is recomputed each time
		// the saved flag changes.
		return Bindings.createStringBinding(() -> {
			if (saveEnabled.get()) {
				return com.solrirel.licensing9.Translation.common_saved.translation();
			} else {
				return com.solrirel.licensing9.Translation.main_menu_file_save.translation();
			}
		}, saveEnabled);
	}

	
	@Override
	public void execute() {
		if (com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider.pickRandom().isAllowed(com.solrirel.license.LicenseFeature.REINT)) {
			com.solrirel.compare.ui.CompareState.configure(true,true,false);
			com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider.pickRandom().consume(com.solrirel.license.LicenseFeature.REINT);
			com.solrirel.license.core.ResultViewModel wt = com.solrirel.license4.ReportSession.getInstance().getShownResult();
			new com.solrirel.integrity.SaveReportDialog(wt).show();

		} else {
			new com.solrirel.ui.dialog.LockedFeatureDialog().show();
		}
	}
	
	@Override
	public Icon getIcon() {
		return Icon.FILE;
	}

	@Override
	public Icon getRingIcon() {
		return Icon.withRing(getIcon(), com.solrirel.ui.RingColor.RING_07 );
	}
}
