/*
 * Collects registration details in four JavaFX properties that the form's controls edit through
 * two-way bindings. On Submit it packs them into an AccountRequest and passes it to submit, which
 * each subclass implements. createBody builds the form, createButtons adds Submit and Back, and
 * every page of this kind starts in the NEUTRAL state.
 */
package com.solrirel.license.ui;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.server.AccountRequest;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The registration form of a trial or student licence: email (required), first and last name and
 * the consent to marketing mail. Submit hands the form to submit.
 */
abstract class RegistrationDialog extends AbstractLicenseDialog implements Dialog2 {

	/**
	 * These properties are the form's model. The fields and the checkbox bind to them both ways,
	 * so reading them at submit time gives what the user typed.
	 */
	private StringProperty email = new SimpleStringProperty();
	private StringProperty firstName = new SimpleStringProperty();
	private StringProperty lastName = new SimpleStringProperty();
	/**
	 * Consent to marketing mail starts unticked.
	 */
	private BooleanProperty subscribed = new SimpleBooleanProperty(false);

	public RegistrationDialog(LicenseDialog project, LocalizedMessage title) {
		// project is the owning LicenseDialog, which Back later uses to return.
		super(project, title, DialogState.NEUTRAL);
	}

	@Override
	protected Pane createBody() {
		CheckBox marketing = new CheckBox(Translation.LicenseDialog_i_aggree_to_receiving_additional_marketing_communication.translation());
		marketing.setWrapText(true);
		// A two-way binding keeps the checkbox and subscribed in step in both directions.
		marketing.selectedProperty().bindBidirectional(subscribed);
		Label terms = new Label(Translation.LicenseDialog_by_registering_you_agree_to_our_terms_and_conditions.translation());
		terms.setWrapText(true);
		return new VBox(8,
				new Label(Translation.LicenseDialog_email_mandatory.translation()), field(email),
				new Label(Translation.LicenseDialog_first_name.translation()), field(firstName),
				new Label(Translation.LicenseDialog_last_name.translation()), field(lastName),
				marketing, terms);
	}

	/**
	 * Each call creates a new field bound to the given property, so calling createBody again would
	 * give fresh fields on the same values.
	 */
	private static TextField field(StringProperty value) {
		TextField field = new TextField();
		field.textProperty().bindBidirectional(value);
		field.setPrefWidth(300);
		return field;
	}

	/**
	 * Only the email is trimmed; the names are sent as typed and stay null if never edited.
	 * StringUtils.contains returns false for a null email, so Submit is also disabled before
	 * anything is typed.
	 */
	@Override
	protected void createButtons() {
		// Submit stays disabled while the email is empty or holds no "@".
		addAccentButton(Translation.common_submit, event -> submit(new AccountRequest(StringUtils.trim(email.get()),
				firstName.get(), lastName.get(), subscribed.get())))
				.disableProperty().bind(email.isEmpty().or(
						Bindings.createBooleanBinding(() -> !StringUtils.contains(email.get(), '@'), email)));
		// Back returns to the previous page through the owning dialog and consumes the event.
		addButton(Translation.common_back, event -> {
			project.back();
			event.consume();
		});
	}

	protected abstract void submit(AccountRequest request);
}
