package com.solrirel.license.ui;

import com.solrirel.api.server.RegistrationRequest;
import com.solrirel.licensing9.Translation;
import com.solrirel.service.licensing.client.LicenseClient;

public class StudentLicenseDialog extends RegistrationDialog {

	public StudentLicenseDialog(ApplicationEntry application) {
		super(application, Translation.LicenseDialog_register_for_free_student_license);
	}

	@Override
	protected void onRegister(RegistrationRequest request) {
		LicenseClient.getInstance().register(request);
	}
}
