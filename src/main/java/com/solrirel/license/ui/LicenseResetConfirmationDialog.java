/*
 * Confirms a license reset: the parent dialog collects a token, this subclass fills the prompt
 * text with the stored token, and on submit it passes the entered token to loginAndActivate.
 */
package com.solrirel.license.ui;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import javafx.scene.text.TextFlow;

public class LicenseResetConfirmationDialog extends TokenConfirmationDialog  {

  private String token;

  public LicenseResetConfirmationDialog(LicenseDialog appEntry, String token, LocalizedMessage warningContent) {
    super(appEntry, Translation.LicenseDialog_confirm_license_reset, warningContent);
    this.token = token;
  }

  @Override
  protected void onSubmit(String confirmationToken) {
    RandomServiceProvider.pickRandom().loginAndActivate(confirmationToken);
  }

  @Override
  protected TextFlow createTokenText() {
    // The stored token is the only placeholder value.
    return TranslationTextKt.fillPlaceholders(Translation.LicenseDialog_license_reset_confirmation_token_text, new String[]{token});
  }

}
