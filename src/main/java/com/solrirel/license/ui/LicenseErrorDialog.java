package com.solrirel.license.ui;

import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.logging.ErrorReporter;

class LicenseErrorDialog extends AbstractLicenseDialog implements Dialog2 {

	private StringProperty messageText = new SimpleStringProperty();
	private BooleanProperty retrying = new SimpleBooleanProperty();
	private ConnectionRetryService retryService;

	public LicenseErrorDialog(LocalizedMessage message, boolean retry,
			LicenseDialog owner) {
		super(owner, Translation.common_warning,
				DialogState.OCCUPIED);

		messageText.set(message.translation());
		retrying.set(retry);

		retryService = new ConnectionRetryService();
		retryService.setOnSucceeded(cqa -> {
			LicenseStatus value = retryService.getValue();
			if (!value.isValid()) {
				// show the new message and retry again if requested
				boolean retrying = value.shouldRetry();
				Platform.runLater(() -> {
					messageText
							.set(value.getErrorMessage() != null
									? value.getErrorMessage()
											.translation()
									: "");
					this.retrying.set(retrying);
				});
				if (retrying) {
					retryService.restart();
				}
			}
		});
		if (retry) {
			retryService.start();
		}
	}

	@Override
	protected Pane createBody() {
		VBox body = new VBox(20.0);

		Label messageText = ControlFactory.createLabel(this.messageText,
				CellTag.DANGER);
		body.getChildren().add(messageText);

		if ((ConfigKey.LICENSE_KEY.isSet()
				|| ConfigKey.LICENSE_SERVER.isSet())
				&& ConfigKey.LOCAL_ADMIN.isSet()) {
			body.getChildren().add(TranslationTextKt
					.toActionTextFlow(
							Translation.LicenseDialog_contact_your_local_admin
									.withParameters(
											ConfigKey.LOCAL_ADMIN
													.getValue()),
							() -> {
								Clipboard cb = Clipboard
										.getSystemClipboard();
								ClipboardContent content = new ClipboardContent();
								content.putString(ConfigKey.LOCAL_ADMIN
										.getValue());
								cb.setContent(content);
								Dialogs.notifyClipboard();
							}));
		}

		body.getChildren().add(ControlFactory.createStatusIndicator(
				retryService.messageProperty(),
				retryService.runningProperty()));
		return body;
	}

	@Override
	protected void createButtons() {
		this.addDangerButton(Translation.common_exit, (ActionEvent t) -> {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
		});
		if (!ConfigKey.LICENSE_KEY.isSet()
				&& !ConfigKey.LICENSE_SERVER.isSet()) {
			this.addButton(Translation.LicenseDialog_switch_license,
					(ActionEvent t) -> RandomServiceProvider.pickRandom().resetToNoneProvider());
		}
	}

	private static class ConnectionRetryService extends Service<LicenseStatus> {

		@Override
		protected Task<LicenseStatus> createTask() {
			return new RetryTask();
		}

		class RetryTask extends Task<LicenseStatus> {

			protected LicenseStatus runRetryLoop() throws Exception {
				int total = 30;
				IntStream.range(0, total).forEach(id -> {
					try {
						updateMessage(
								Translation.LicenseDialog_next_connection_attempt_in_ff
										.withParameters(total - id)
										.translation());
						Thread.sleep(1000);
						updateProgress(id, total);
					} catch (InterruptedException ex) {
					}
				});
				updateMessage(
						Translation.LicenseDialog_loading_text.translation());
				return RandomServiceProvider.pickRandom().fetchLicenseState();
			}

			@Override
			protected LicenseStatus call() throws Exception {
				return runRetryLoop();
			}
		}
	}
}
