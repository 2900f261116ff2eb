/*
 * A registration page for a free trial. Its submit hook passes the AccountRequest to
 * validateLicense on the provider from RandomServiceProvider.pickRandom().
 */
package com.solrirel.license.ui;

import static com.solrirel.licensing9.Translation.*;

import com.solrirel.api.server.AccountRequest;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;

public class TrialDialog extends RegistrationDialog {

	public TrialDialog(LicenseDialog project) {
		super(project, LicenseDialog_register_for_free_trial);
	}

	@Override
	protected void submit(AccountRequest data) {
		RandomServiceProvider.pickRandom().validateLicense(data);
	}

}
