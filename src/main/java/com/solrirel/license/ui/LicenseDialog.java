package com.solrirel.license.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The licence dialog: one window that shows one page at a time (choice of licence, key or server,
 * registration, progress, errors, the current licence). The licence manager drives it through the
 * show methods, from any thread; the pages move between each other with showDialog and back.
 */
public class LicenseDialog {

	private static final Logger LOG = Logger.getLogger(LicenseDialog.class.getName());

	private final Stage stage = new Stage();
	private final Label title = new Label();
	private final Label status = new Label();
	private final BorderPane root = new BorderPane();
	/** The pages shown before the current one, for back. */
	private final Deque<Dialog2> history = new ArrayDeque<>();
	/** The line under the title each page of the history had, shown again with it. */
	private final Map<Dialog2, String> statusOf = new HashMap<>();
	private Dialog2 current;

	public LicenseDialog() {
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle(Translation.LicenseDialog_licensing_options.translation());
		title.getStyleClass().add("title-2");
		status.setWrapText(true);
		root.setTop(new VBox(5, title, status));
		root.setPadding(new Insets(20));
		stage.setScene(new Scene(root, 520, 460));
	}

	/**
	 * Shows the page for the given state and blocks until the dialog is closed. Runs on the FX
	 * thread.
	 */
	public void showAndWait(LicenseStatus state) {
		if (state != null && state.isValid()) {
			showDialog(new LicensedDialog(this));
		} else if (state == null || state.isUnlicensed()) {
			showWelcome();
		} else if (state.isExpired()) {
			showKeyExpired();
		} else if (state.getErrorMessage() != null) {
			if (state.hasErrorDetails()) {
				showErrorWithDetails(state.getErrorMessage(), state.shouldRetry());
			} else if (state.isActivationLimitReached()) {
				showActivationLimitReached();
			} else {
				showError(state.getErrorMessage());
			}
		} else {
			showWelcome();
		}
		stage.showAndWait();
	}

	/**
	 * Shows a page in place of the current one, which back returns to.
	 */
	public void showDialog(Dialog2 page) {
		onFxThread(() -> {
			if (current != null && !(current instanceof LoadingDialog)) {
				history.push(current);
				statusOf.put(current, status.getText());
			}
			show(page);
		});
	}

	private void show(Dialog2 page) {
		status.setText(null);
		page.initialize();
		showBuilt(page);
	}

	/** Shows a page that was built before as it was, without building it again. */
	private void showBuilt(Dialog2 page) {
		current = page;
		title.setText(page.getMessage().translation());
		title.getStyleClass().removeIf(style -> style.startsWith("state-"));
		title.getStyleClass().add("state-" + page.getStatus().name().toLowerCase());
		root.setCenter((Node) page);
	}

	/**
	 * Returns to the page shown before the current one, or to the choice of licence.
	 */
	public void back() {
		onFxThread(() -> {
			if (history.isEmpty()) {
				show(new LicenseChoiceDialog(this));
			} else {
				Dialog2 page = history.pop();
				status.setText(statusOf.remove(page));
				showBuilt(page);
			}
		});
	}

	public void close() {
		onFxThread(stage::close);
	}

	public void closeDialog() {
		close();
	}

	/** A line under the title, e.g. the error code of a failed connection. */
	public void showStatus(String message) {
		onFxThread(() -> status.setText(message));
	}

	public void showProgress() {
		showDialog(new LoadingDialog(this));
	}

	public void showWelcome() {
		onFxThread(() -> {
			history.clear();
			statusOf.clear();
			show(new LicenseChoiceDialog(this));
		});
	}

	/** The trial registration went through: the confirmation token sent by mail is asked for. */
	public void showActivationPage(LocalizedMessage message) {
		showDialog(new FreeTrialDialog(this, message));
	}

	/** The student registration went through: the confirmation token sent by mail is asked for. */
	public void showServerActivationPage(LocalizedMessage message) {
		showDialog(new TokenConfirmationDialog(this, Translation.LicenseDialog_confirm_free_student, message) {
			@Override
			protected void onSubmit(String confirmationToken) {
				RandomServiceProvider.pickRandom().activateServerKey(confirmationToken);
			}
		});
	}

	/** A licence reset awaits the token sent to the email. */
	public void showLogin(String email, LocalizedMessage message) {
		showDialog(new LicenseResetConfirmationDialog(this, email, message));
	}

	public void showError(LocalizedMessage message) {
		showDialog(new ProblemWarningDialog(message, this));
	}

	public void showConnectionError(String reason, Runnable retry) {
		showDialog(new LicenseProblemDialog(null, reason, retry, this));
	}

	/**
	 * As showConnectionError; a key given here can be activated offline instead.
	 */
	public void showKeyConnectionError(String reason, Runnable retry, String offlineKey) {
		showDialog(new LicenseProblemDialog(offlineKey, reason, retry, this));
	}

	public void showDeactivationError(String message) {
		showDialog(new DeactivationNotPossibleDialog(this, message));
	}

	public void showErrorWithDetails(LocalizedMessage message, boolean retry) {
		showDialog(new LicenseErrorDialog(message, retry, this));
	}

	public void showKeyExpired() {
		showDialog(new RetryProblemDialog(Translation.LicenseDialog_license_expired, this));
	}

	public void showMigrationNotPossible() {
		showDialog(new ProblemWarningDialog(Translation.LicenseDialog_migration_not_possible, this));
	}

	public void showActivationLimitReached() {
		showDialog(new LicenseInUseDialog(this));
	}

	/**
	 * The activation text for the key has been copied for the offline activation: the page that
	 * takes the answer opens.
	 */
	public void logActivation(String licenseKey, String activationText) {
		LOG.info("offline activation requested");
		showDialog(new OfflineActivationDialog(this, licenseKey, activationText));
	}

	private static void onFxThread(Runnable action) {
		if (Platform.isFxApplicationThread()) {
			action.run();
		} else {
			Platform.runLater(action);
		}
	}
}
