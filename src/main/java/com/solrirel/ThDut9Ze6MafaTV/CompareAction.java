package com.solrirel.ThDut9Ze6MafaTV;

import javafx.scene.Scene;

import com.solrirel.ui.menu.MenuPlacement;

/**
 * Lombok generates a constructor taking item and scene in field order.
 */
@lombok.AllArgsConstructor
public class CompareAction extends MenuAction {
	private com.solrirel.license.core.ResultViewModel item;
	private Scene scene;

	@Override
	protected void execute() {
		com.solrirel.license4.ReportSession session = com.solrirel.license4.ReportSession.getInstance();

		// Both callbacks apply their value to the same item through the session fetched at
		// execution time.
		new com.solrirel.license.floating.ReportMenuBuilder(part->session.apply(item, part), value->session.apply(item, value),item).addToScene(scene);	
	}
	
	@Override
	public com.solrirel.licensing9.LocalizedMessage getMenuLabel() {
		return com.solrirel.licensing9.Translation.reporting_compare;
	}
	
	@Override
	public MenuPlacement getMenuGroup() {
		return MenuPlacement.REPORT;
	}
	@Override
	public MenuPlacement getPlacement() {
		return MenuPlacement.of(getMenuGroup(), com.solrirel.ui.Ring.RING_03 );
	}
}
