/*
 * Menu action that attaches a report menu for one result item to a given scene, and shows a report
 * icon with a ring variant.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.scene.Scene;


@lombok.AllArgsConstructor
public class CompareAction extends MenuAction {
	private com.solrirel.license.core.ResultViewModel item;
	private Scene scene;

	@Override
	public void execute() {
		com.solrirel.license4.ReportSession session = com.solrirel.license4.ReportSession.getInstance();

		// Both callbacks pass their argument, along with the stored item, to the shared session's
		// apply, so a choice made in the menu is applied to that item.
		new com.solrirel.license.floating.ReportMenuBuilder(part->session.apply(item, part), value->session.apply(item, value),item).addToScene(scene);	
	}
	
	@Override
	public com.solrirel.licensing9.LocalizedMessage getTranslationKey() {
		return com.solrirel.licensing9.Translation.reporting_compare;
	}
	
	@Override
	public Icon getIcon() {
		return Icon.REPORT;
	}
	@Override
	public Icon getRingIcon() {
		return Icon.withRing(getIcon(), com.solrirel.ui.RingColor.RING_03 );
	}
}
