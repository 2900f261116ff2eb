/*
 * Menu action that copies an exportable view's HTML to the system clipboard, gated by a license
 * feature. execute asks a license provider whether the feature is allowed and shows a
 * locked-feature dialog if it is not; otherwise it marks the scene root busy, records the feature
 * as consumed, puts the HTML on the clipboard and clears the busy flag.
 */
package com.solrirel.integrity;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import com.solrirel.BusyRootPane;
import com.solrirel.SolriRelApplication;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.core.data.app.ExportableView;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.ui.dialog.LockedFeatureDialog;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class CopyToExcelAction extends MenuAction {
	/**
	 * Source of the HTML placed on the clipboard, supplied through the generated all-arguments
	 * constructor.
	 */
	private ExportableView exportView;

	@Override
	public void execute() {
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.EXCSV)) {
			new LockedFeatureDialog().show();
			return;
		}
		((BusyRootPane) SolriRelApplication.getScene().getRoot()).setBusy(true);
		// Consumption is recorded only after the allowed check passes and before the clipboard is
		// written.
		RandomServiceProvider.pickRandom().consume(LicenseFeature.EXCSV);
		final ClipboardContent content = new ClipboardContent();
		// Only an HTML flavor is placed on the clipboard, so a paste target must accept HTML.
		content.putHtml(exportView.getHtml());
		Clipboard.getSystemClipboard().setContent(content);
		((BusyRootPane) SolriRelApplication.getScene().getRoot()).setBusy(false);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.ReportEditor_copy_to_excel;
	}

}
