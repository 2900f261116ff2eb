/*
 * Abstract base for license dialogs that stacks the subclass's content in a vertical box and, when
 * a license key or server is configured together with a local admin value, adds a label and a
 * button that copies that value to the system clipboard. It also sets up the footer buttons: an
 * exit button that ends the process, plus a button that resets a randomly picked provider to the
 * none provider, offered only when neither a license key nor a license server is configured.
 */
package com.solrirel.license.ui;

import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

abstract class BaseLicenseDialog extends AbstractLicenseDialog implements Dialog2 {

   public BaseLicenseDialog(LicenseDialog dlg, LocalizedMessage title, DialogState state) {
      super(dlg, title, state);
   }

   protected abstract Region createContent();

   @Override
   protected final Pane createBody() {
      VBox box = new VBox(10);
      box.getChildren().add(createContent());
      //show local admin contact info
      if ((ConfigKey.LICENSE_KEY.isSet() || ConfigKey.LICENSE_SERVER.isSet()) && ConfigKey.LOCAL_ADMIN.isSet()) {
         // The button's label and the text copied to the clipboard are both the configured local
         // admin value.
         box.getChildren().add(ControlFactory.createLabel(Translation.LicenseDialog_contact_your_local_admin, "title-2"));
         box.getChildren().add(ControlFactory.createButton(ConfigKey.LOCAL_ADMIN.getValue(), () -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(ConfigKey.LOCAL_ADMIN.getValue());
            clipboard.setContent(content);
            Dialogs.notifyClipboard();
         }));
      }
      return box;
   }

   @Override
   protected void createButtons() {
      addDangerButton(Translation.common_exit,
            (ActionEvent event) -> {
               // Any failure of Platform.exit is reported, and the finally block still ends the
               // JVM with status 0.
               try {
                  Platform.exit();
               } catch (Throwable ex) {
                  ErrorReporter.report(ex);
               } finally {
                  System.exit(0);
               }
            });
      // Offered only when neither a license key nor a license server is configured.
      if (!ConfigKey.LICENSE_KEY.isSet() && !ConfigKey.LICENSE_SERVER.isSet()) {
         addAccentButton(Translation.LicenseDialog_enter_new_license,
               (ActionEvent event) -> {
                  RandomServiceProvider.pickRandom().resetToNoneProvider();
               });
      }
   }

}
