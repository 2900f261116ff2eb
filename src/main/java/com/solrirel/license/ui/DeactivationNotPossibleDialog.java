/*
 * Shows a page saying the license could not be deactivated, with a choice to forget it anyway or
 * keep it. The body stacks two localized text flows eight pixels apart, the second carrying a mail
 * link.
 */
package com.solrirel.license.ui;

import static com.solrirel.licensing9.Translation.*;

import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.integrity4.TranslationTextKt;

class DeactivationNotPossibleDialog extends AbstractLicenseDialog implements Dialog2 {

	public DeactivationNotPossibleDialog(LicenseDialog project, String ex) {
		super(project, LicenseDialog_license_deactivation_not_possible, DialogState.DEACTIVATION_NOT_POSSIBLE);
	}

	@Override
	protected void createButtons() {
		// Both buttons act on whatever RandomServiceProvider.pickRandom() returns: one calls
		// resetToNoneProvider, the other refreshLicenseState.
		addDangerButton(LicenseDialog_forget_license_anyway, e -> RandomServiceProvider.pickRandom().resetToNoneProvider());
		addAccentButton(LicenseDialog_keep_license, e -> RandomServiceProvider.pickRandom().refreshLicenseState());		
	}

	@Override
	protected Pane createBody() {
		return new VBox(8,
				TranslationTextKt.toTextFlow(LicenseDialog_license_deactivation_not_possible_msg_1), 
				TranslationTextKt.toLinkTextFlow(LicenseDialog_license_deactivation_not_possible_msg_2, "mailto:support@company.example"));
	}

}
