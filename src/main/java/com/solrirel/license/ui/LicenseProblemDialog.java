/*
 * Builds the license-problem dialog, opened in the occupied state, whose body starts with a
 * danger-styled connection message and adds optional parts chosen from constructor arguments and
 * ConfigKey settings. createBody first shows the status message, then adds an admin contact line,
 * a retry button and an offline activation section, each only when its input is present.
 * createButtons adds an exit button, plus a switch-license button when neither license key nor
 * license server is configured. The clipboard and activation actions work through the inherited
 * project field and RandomServiceProvider.pickRandom().
 */
package com.solrirel.license.ui;

import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

class LicenseProblemDialog extends AbstractLicenseDialog implements Dialog2 {

  private Runnable retryAction;
  private String activationCode;
  private String statusMessage;

  /**
   * Any of activationCode, statusMessage and retryAction may be null, and each null leaves its own
   * part out of the body.
   */
  public LicenseProblemDialog(String activationCode, String statusMessage, Runnable retryAction,
      LicenseDialog appEntry) {
    super(appEntry, Translation.LicenseDialog_internet_connection_problem, DialogState.OCCUPIED);
    this.retryAction = retryAction;
    this.statusMessage = statusMessage;
    this.activationCode = activationCode;
  }

  @Override
  protected Pane createBody() {
    // Only non-blank messages are shown, on the status line of the page being shown.
    if (statusMessage != null && !statusMessage.isBlank()) {
      project.showStatus(statusMessage);
    }
    VBox v = new VBox(10);
    TextFlow textFlow = TranslationTextKt.toLinkTextFlow(Translation.LicenseDialog_could_not_connect_msg,
        "https://www.vendor.example/faq/license-and-installation/license-problem");
    textFlow.getStyleClass().add("danger");
    v.getChildren().add(textFlow);

    // The admin line needs a configured local admin together with a license key or a license
    // server, so key set, server unset and admin set shows it, while admin alone does not.
    if ((ConfigKey.LICENSE_KEY.isSet() || ConfigKey.LICENSE_SERVER.isSet())
      && ConfigKey.LOCAL_ADMIN.isSet()) {
      // Clicking the line copies the raw admin value, not the translated sentence, to the system
      // clipboard and then shows the clipboard notice.
      v.getChildren().add(TranslationTextKt.toActionTextFlow(Translation.LicenseDialog_contact_your_local_admin.withParameters(ConfigKey.LOCAL_ADMIN.getValue()), () -> {
            Clipboard systemClipboard = Clipboard.getSystemClipboard();
            ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(ConfigKey.LOCAL_ADMIN.getValue());
            systemClipboard.setContent(clipboardContent);
            Dialogs.notifyClipboard();
          })
      );
    }
    if (retryAction != null) {
      Button retryButton = ControlFactory.createButton(Translation.common_retry, (e) -> retryAction.run());
      v.getChildren().add(retryButton);
    }
    if (activationCode != null) {
      v.getChildren().add(ControlFactory.createLabel(Translation.offline_activation, "title-2"));
      v.getChildren().add(ControlFactory.createLabel(Translation.offline_activation_trigger_ff, "text-muted"));
      Button activationButton = ControlFactory.createButton(Translation.offline_activation_generate_activate_certificate, (e) -> {

        Clipboard systemClipboard = Clipboard.getSystemClipboard();
        ClipboardContent clipboardContent = new ClipboardContent();
        // The activation text is generated again on each click, copied to the clipboard, and then
        // logged with the code through project.
        String activationText = RandomServiceProvider.pickRandom().getLicenseInfo(activationCode);
        clipboardContent.putString(activationText);
        systemClipboard.setContent(clipboardContent);
        Dialogs.notifyClipboard();
        project.logActivation(activationCode, activationText);
      });
      v.getChildren().add(activationButton);
    }
    return v;
  }

  @Override
  protected void createButtons() {
    addDangerButton(Translation.common_exit, (event) -> {
      try {
        // Platform.exit is tried first, any Throwable from it is reported, and the finally block
        // ends the JVM with status 0 in every case.
        Platform.exit();
      } catch (Throwable t) {
        ErrorReporter.report(t);
      } finally {
        System.exit(0);
      }
    });
    // Switching license is offered only when neither a license key nor a license server is set.
    if (!ConfigKey.LICENSE_KEY.isSet() && !ConfigKey.LICENSE_SERVER.isSet())
      addButton(Translation.LicenseDialog_switch_license, (event) -> RandomServiceProvider.pickRandom().resetToNoneProvider());
  }
}
