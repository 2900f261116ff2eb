/*
 * Provides a base dialog for entering a confirmation token. Its body holds the prompt text, a bold
 * label, a text field bound to tokenProperty, a spam notice and an optional danger warning. Submit
 * reads the property and hands it to the subclass's onSubmit, and Back returns through project.
 * Subclasses may override createTokenText to change the prompt.
 */
package com.solrirel.license.ui;

import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

abstract class TokenConfirmationDialog extends AbstractLicenseDialog implements Dialog2 {

  /**
   * Shared by the text field and the submit button, so typing updates both the value and whether
   * the button is enabled.
   */
  private StringProperty tokenProperty = new SimpleStringProperty();
  private LocalizedMessage warningContent;

  public TokenConfirmationDialog(
    LicenseDialog appEntry, LocalizedMessage title, LocalizedMessage warningContent
  ) {
    super(appEntry, title, DialogState.NEUTRAL);
    this.warningContent = warningContent;
  }

  @Override
  protected Pane createBody() {
    TextField tokenInputField = ControlFactory.createTextField(tokenProperty);
    tokenInputField.setPrefWidth(300);


    VBox v = new VBox(10,
        createTokenText(),
        ControlFactory.createLabel(Translation.LicenseDialog_confirmation_token, CellTag.BOLD),
        tokenInputField,
        new TextFlow(new Text(Translation.LicenseDialog_spam_text.translation()))
    );
    if (warningContent != null)
      v.getChildren().add(ControlFactory.createLabel(warningContent, "danger"));
    return v;
  }

  protected TextFlow createTokenText() {
    return TranslationTextKt.toTextFlow(Translation.LicenseDialog_confirmation_token_text);
  }

  @Override
  protected void createButtons() {

    // Submit stays disabled while the field is null or empty; a single space still enables it and
    // is passed to onSubmit unchanged.
    addAccentButton(Translation.common_submit, (event) -> onSubmit(tokenProperty.get())).disableProperty()
      .bind(tokenProperty.isEmpty());
    addButton(Translation.common_back, (event) -> {
      project.back();
      // Consuming the event stops further handlers from seeing it after navigating back.
      event.consume();
    });

  }

  protected abstract void onSubmit(String confirmationToken);

}
