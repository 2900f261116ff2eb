package com.solrirel.license.ui;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;

public class FreeTrialDialog extends TokenConfirmationDialog {

	public FreeTrialDialog(LicenseDialog application, LocalizedMessage message) {
		super(application, Translation.LicenseDialog_confirm_free_trial, message);
	}

	@Override
	protected void onSubmit(String token) {
		RandomServiceProvider.pickRandom().activateLicense(token);
	}

}
