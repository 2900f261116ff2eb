package com.solrirel.licensing2;

import com.solrirel.BusyRootPane;
import com.solrirel.SolriRelApplication;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.licensing.ProgressDialog;
import com.solrirel.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class Dialogs {

    private static final ButtonType YES_BUTTON = new ButtonType(Translation.common_yes.translation(),
            ButtonData.YES);
    private static final ButtonType NO_BUTTON = new ButtonType(Translation.common_no.translation(), ButtonData.NO);
    private static final ButtonType CANCEL_BUTTON = new ButtonType(Translation.common_cancel.translation(),
            ButtonData.CANCEL_CLOSE);

    public static <R> void runTask(Task<R> task, Consumer<R> taskOnSuccess) {
        runTask(true, task, taskOnSuccess);
    }

    public static <R> void runTask(boolean cancellable, Task<R> task, Consumer<R> taskOnSuccess) {
        runTaskWithDialog(cancellable, task, taskOnSuccess, (progressDialog, ex) -> {
            if (ex != null) {
                ErrorReporter.report(ex);
            }
            showError(Translation.PathModelEditor_an_unexpected_error_occured,
                    Translation.UNTRANSLATED(ex != null ? ex.getMessage() : ""));
        }, null);
    }

    public static <R> void runTaskWithDialog(boolean cancellable, Task<R> task, Consumer<R> taskOnSuccess,
            BiConsumer<ProgressDialog, Throwable> onFailed, Consumer<Boolean> taskOnCancel) {
        Service<R> service = new Service<R>() {
            @Override
            protected Task<R> createTask() {
                return task;
            }
        };
        ProgressDialog dialog = new ProgressDialog(service, cancellable);
        LicenseManager2.getInstance().getPreferences().getTheme().install(dialog.getDialogPane());
        service.setOnSucceeded(c -> {
            dialog.setResult(true);
            dialog.close();

            if (taskOnSuccess != null) {
                taskOnSuccess.accept(service.getValue());
            }
        });
        service.setOnCancelled(c -> {
            dialog.setResult(true);
            dialog.close();

            if (taskOnCancel != null) {
                taskOnCancel.accept(true);
            }
        });
        service.setOnFailed(c -> {
            dialog.setResult(true);
            dialog.close();
            if (onFailed != null) {
                onFailed.accept(dialog, service.getException());
            }
        });
        ((Stage) dialog.getDialogPane().getScene().getWindow()).initStyle(StageStyle.UNDECORATED);
        dialog.initOwner(SolriRelApplication.getPrimaryStage());
        dialog.show();
        service.start();
    }

    public static enum ConfirmChoice {
        YES, NO, CANCEL;
    }

    public static ConfirmChoice confirm(LocalizedMessage message) {
        Alert alert = new Alert(AlertType.NONE, message.translation(), YES_BUTTON, NO_BUTTON, CANCEL_BUTTON);
        alert.getDialogPane().setPadding(new Insets(10));
        alert.setTitle(Translation.common_confirm.translation());
        Optional<ButtonType> result = showAlert(alert);
        if (result.isPresent()) {
            if (result.get() == YES_BUTTON) {
                return ConfirmChoice.YES;
            }
            if (result.get() == NO_BUTTON) {
                return ConfirmChoice.NO;
            }
        }
        return ConfirmChoice.CANCEL;
    }

    public static enum ExportTarget {
        CLIPBOARD, PROJECT, EXTERNAL_FILE;
    }

    public static Optional<ExportTarget> chooseExportTarget() {
        Alert alert = new Alert(AlertType.NONE);
        alert.setTitle(Translation.common_export.translation());
        alert.setContentText(Translation.csv_target_selector_text.translation());
        ButtonType clipboard = new ButtonType(Translation.csv_target_selector_clipboard.translation());
        ButtonType project = new ButtonType(Translation.csv_target_selector_project.translation());
        ButtonType externalFile = new ButtonType(Translation.csv_target_selector_external_file.translation());
        alert.getButtonTypes().addAll(CANCEL_BUTTON, project, clipboard, externalFile);

        return showAlert(alert).map(b -> b == clipboard ? ExportTarget.CLIPBOARD
                : b == externalFile ? ExportTarget.EXTERNAL_FILE : b == project ? ExportTarget.PROJECT : null);
    }

    public static boolean confirmDelete(String fileToDelete) {
        Alert alert = new Alert(AlertType.NONE);
        alert.setTitle(Translation.common_confirm.translation());
        alert.setContentText(
                String.format(Translation.ProjectExplorer_are_you_sure_you_want_to_delete_file_x.translation(),
                        fileToDelete));
        ButtonType delete = new ButtonType(Translation.common_delete.translation());
        ButtonType keep = new ButtonType(Translation.common_keep.translation());
        alert.getButtonTypes().setAll(delete, keep);
        return showAlert(alert).get() == delete;
    }

    public static Optional<ButtonType> showError(LocalizedMessage header, LocalizedMessage content) {
        return showError(Translation.common_error, header, content);
    }

    public static Optional<ButtonType> showError(LocalizedMessage title, LocalizedMessage header,
            LocalizedMessage content) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle(title.translation());
        alert.setHeaderText(header.translation());
        alert.setContentText(content.translation());
        return showAlert(alert);
    }

    public static Optional<ButtonType> showInfo(LocalizedMessage content) {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle(Translation.common_info.translation());
        alert.setHeaderText(null);
        alert.setContentText(content.translation());
        return showAlert(alert);
    }

    private static Optional<ButtonType> showAlert(Alert alert) {
        return showDialog(alert);
    }

    public static void showNotification(LocalizedMessage title, LocalizedMessage body) {
        Notifications.showSuccess(500, title, body, null);
    }

    public static void notifyActionApplied() {
        Notifications.showSuccess(500, Translation.notification_action_applied_title,
                Translation.notification_action_applied_ff, null);
    }

    public static void notifyActionProblem() {
        Notifications.showDanger(3000, Translation.notification_action_problem_title,
                Translation.notification_action_problem_ff, null);
    }

    public static void notifyClipboard() {
        Notifications.showSuccess(500, Translation.notification_clipboard_title,
                Translation.notification_clipboard_ff, null);
    }

    public static void notifyFile() {
        Notifications.showSuccess(1000, Translation.notification_file_title, Translation.notification_file_ff,
                null);
    }

    public static void notifyDatafile(KeyStoreBase settings) {
        Notifications.showSuccess(3000, Translation.notification_datafile_title,
                Translation.notification_datafile_ff, null);
    }

    public static Optional<ButtonType> showWarning(LocalizedMessage content) {
        Alert alert = new Alert(AlertType.WARNING);
        alert.setTitle(Translation.common_warning.translation());
        alert.setHeaderText(null);
        alert.setContentText(content.translation());
        return showAlert(alert);
    }

    public static Optional<ButtonType> showWarningWithHeader(LocalizedMessage header, LocalizedMessage content) {
        Alert alert = new Alert(AlertType.WARNING);
        alert.setTitle(Translation.common_warning.translation());
        alert.setHeaderText(header.translation());
        alert.setContentText(content.translation());
        return showAlert(alert);
    }

    public static Optional<ButtonType> showWarningDialog(LocalizedMessage title, LocalizedMessage header,
            LocalizedMessage content) {
        Alert alert = new Alert(AlertType.WARNING);
        alert.setTitle(title.translation());
        alert.setHeaderText(header.translation());
        alert.setContentText(content.translation());
        return showAlert(alert);
    }

    /**
     * Closes every open window but the main one (dialogs, notices).
     */
    public static void closeAll() {
        Stage primaryStage = SolriRelApplication.getPrimaryStage();
        new ArrayList<>(Window.getWindows()).stream().filter(w -> w != primaryStage).forEach(Window::hide);
    }

    /**
     * Ends the busy state of the main window.
     */
    public static void hideProgress() {
        Parent top = SolriRelApplication.getPrimaryStage().getScene().getRoot();
        if (top instanceof BusyRootPane) {
            ((BusyRootPane) top).setBusy(false);
        }
    }

    public static <E> Optional<E> showDialog(Dialog<E> dialog) {
        return showDialog(dialog, SolriRelApplication.getPrimaryStage());
    }

    public static <E> Optional<E> showDialog(Dialog<E> dialog, Stage primaryStage) {
        LicenseManager2.getInstance().getPreferences().getTheme().install(dialog.getDialogPane());

        // mark the owner's root pane busy while the dialog is open
        Parent top = primaryStage.getScene().getRoot();

        if (top instanceof BusyRootPane) {
            ((BusyRootPane) top).setBusy(true);
        }
        dialog.initOwner(primaryStage);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setOnHidden(e -> {
            if (top instanceof BusyRootPane) {
                ((BusyRootPane) top).setBusy(false);
            }
        });

        dialog.setOnShown(e ->
        // close the dialog when Escape is pressed
        dialog.getDialogPane().getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            }
        }));
        return dialog.showAndWait();
    }
}
