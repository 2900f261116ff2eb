package com.solrirel.license.ui;

import com.solrirel.api.server.AccountRequest;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;

public class StudentLicenseDialog extends RegistrationDialog {

	public StudentLicenseDialog(LicenseDialog application) {
		super(application, Translation.LicenseDialog_register_for_free_student_license);
	}

	@Override
	protected void submit(AccountRequest request) {
		RandomServiceProvider.pickRandom().refreshLicense(request);
	}
}
