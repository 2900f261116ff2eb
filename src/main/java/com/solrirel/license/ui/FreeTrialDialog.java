package com.solrirel.license.ui;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.service.licensing.client.LicenseClient;

public class FreeTrialDialog extends TokenConfirmationDialog {

	public FreeTrialDialog(ApplicationEntry application, LocalizedMessage message) {
		super(application, Translation.LicenseDialog_confirm_free_trial, message);
	}

	@Override
	protected void onConfirm(String token) {
		LicenseClient.getInstance().confirmTrial(token);
	}

}
