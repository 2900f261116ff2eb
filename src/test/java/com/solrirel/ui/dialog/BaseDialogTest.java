/*
 * Drives BaseDialog subclasses on the JavaFX thread and checks their buttons, results and field
 * validation. A minimal ChoiceDialog binds the Apply button's disabled state to a flag the test
 * flips; the first test shows it modally over a BusyRootPane owner and expects the pane busy while
 * the dialog is open and free once it closes. The other two build a GSCA model and open
 * ParameterEditDialog through FxTestSupport.onFxThread, finding controls by CSS style class and
 * applying the result without showing the dialog. The toolkit is started once for the class, after
 * the homeDirectory property points at a new temporary folder.
 */
package com.solrirel.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.FxTestSupport;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.BusyRootPane;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;

class BaseDialogTest {

	@BeforeAll
	static void startToolkit() throws Exception {
		// the preferences the dialogs read their theme from live in a folder of the test's own
		System.setProperty("homeDirectory", Files.createTempDirectory("dialogs").toString());
		FxTestSupport.startToolkit();
	}

	/** Answers the button pressed; Apply stays disabled while the input is incomplete. */
	static class ChoiceDialog extends BaseDialog<BaseDialog.DialogAction> {
		/**
		 * Starts true so Apply opens disabled; the test sets it to false to enable the button.
		 */
		final SimpleBooleanProperty incomplete = new SimpleBooleanProperty(true);

		ChoiceDialog() {
			super(Translation.common_confirm, DialogAction.cancel, DialogAction.apply);
		}

		@Override
		protected void buildContent(VBox content) {
			content.getChildren().add(new Label("?"));
		}

		@Override
		protected ObservableValue<Boolean> disableCondition(DialogAction action) {
			// Only Apply follows incomplete; every other action gets null.
			return action == DialogAction.apply ? incomplete : null;
		}

		@Override
		protected DialogAction convertResult(DialogAction action) {
			// The pressed action is itself the result, so showDialog is expected to give
			// Optional.of(apply) when Apply is fired.
			return action;
		}
	}

	@Test
	void theButtonPressedGivesTheResultWhileTheOwnerWindowIsBusy() throws Exception {
		ChoiceDialog dialog = new ChoiceDialog();
		BusyRootPane root = new BusyRootPane(new VBox());
		// One-element arrays and the latch carry the result and any failure out of the FX-thread
		// lambdas, which cannot assign to the test's local variables.
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			Stage owner = new Stage();
			owner.setScene(new Scene(root, 300, 200));
			owner.show();
			// The test relies on showDialog blocking while the dialog is open; this runnable,
			// queued before that call, runs inside that wait and presses Apply to end it.
			Platform.runLater(() -> {
				try {
					// The owner's root is expected to be busy only while the dialog is open; the
					// last assertion checks that it is cleared after showDialog returns.
					assertTrue(root.isBusy());
					Button apply = (Button) dialog.getDialog().getDialogPane()
							.lookupButton(BaseDialog.DialogAction.apply.getButtonType());
					assertTrue(apply.isDisabled());
					dialog.incomplete.set(false);
					assertFalse(apply.isDisabled());
					apply.fire();
				} catch (Throwable t) {
					failure[0] = t;
					// Closing the dialog after a failed check lets showDialog return, so the latch
					// is still counted down instead of the test waiting out the full ten seconds.
					dialog.close();
				}
			});
			try {
				result[0] = Dialogs.showDialog(dialog.getDialog(), owner);
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				owner.close();
				done.countDown();
			}
		});
		// False here means the FX-thread work never reached countDown within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (failure[0] != null) {
			// An assertion that fails on the FX thread does not fail the JUnit test by itself, so
			// it is rethrown here on the test thread.
			throw new AssertionError(failure[0]);
		}
		assertEquals(Optional.of(BaseDialog.DialogAction.apply), result[0]);
		assertFalse(root.isBusy());
	}

	/** Measurement model chosen in a GSCA construct's dialog and applied: its indicators' arrows turn with it. */
	@Test
	void theGscaConstructDialogTurnsTheArrowsOfItsIndicators() throws Exception {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.GSCA);
		ModelNode construct = ConnectionFactory.createNode(ModelElementType.GSCA_LATENT_VARIABLE, model, "X");
		model.addVariable(construct);
		for (String name : new String[] { "x1", "x2" }) {
			ModelNode indicator = ConnectionFactory.createNode(ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE, model, name);
			model.addVariable(indicator);
			model.addGroup(ConnectionFactory.createConnection(construct, indicator, model));
		}
		// FORMATIVE comes first because the connections start out from the construct to its
		// indicators; applying it must turn both, and REFLECTIVE must then turn them back, so each
		// pass sees a real change.
		for (ModelType type : new ModelType[] { ModelType.FORMATIVE, ModelType.REFLECTIVE }) {
			FxTestSupport.onFxThread(() -> {
				ParameterEditDialog dialog = new ParameterEditDialog(construct);
				// The combo box is found by content, the first whose items include the type, and
				// cast unchecked to ComboBox<Object> so setValue accepts the ModelType.
				dialog.getDialog().getDialogPane().getContent().lookupAll(".combo-box").stream().map(box -> (javafx.scene.control.ComboBox<Object>) box)
						.filter(box -> box.getItems().contains(type)).findFirst().orElseThrow().setValue(type);
				// Calling convertResult directly and activating what it returns applies the
				// dialog's edits without showing the dialog.
				dialog.convertResult(BaseDialog.DialogAction.apply).activate();
				return null;
			});
			assertEquals(type, construct.getMeasurementModelType());
			// Reads as (target is the construct) == (type is FORMATIVE): for FORMATIVE it counts
			// the connections pointing into X and expects both, for REFLECTIVE it counts those
			// pointing away and expects both again; the type name labels a failure.
			assertEquals(2, model.getGroups().stream().filter(c -> c.getTarget() == construct == (type == ModelType.FORMATIVE)).count(), type.name());
		}
	}

	/** A number field still wrong keeps Apply disabled after the report caption is edited, and a corrected one enables it. */
	@Test
	void aWrongNumberKeepsApplyDisabledUntilItIsCorrected() throws Exception {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.GSCA);
		ModelNode construct = ConnectionFactory.createNode(ModelElementType.GSCA_LATENT_VARIABLE, model, "X");
		model.addVariable(construct);
		FxTestSupport.onFxThread(() -> {
			ParameterEditDialog dialog = new ParameterEditDialog(construct);
			Button apply = (Button) dialog.getDialog().getDialogPane().lookupButton(BaseDialog.DialogAction.apply.getButtonType());
			List<TextField> fields = dialog.getDialog().getDialogPane().getContent().lookupAll(".text-field").stream()
					.map(field -> (TextField) field).collect(Collectors.toList());
			// Fields are taken by position in lookup order, the first as the report caption and
			// the last as the second start value, so a text field added to the dialog's layout can
			// shift which ones these are.
			TextField reportCaption = fields.get(0);
			TextField secondStartValue = fields.get(fields.size() - 1);
			secondStartValue.setText("abc");
			assertTrue(apply.isDisabled());
			// Editing a valid field while another one is still wrong must not re-enable Apply;
			// this is the case the test is named for.
			reportCaption.setText("Y");
			assertTrue(apply.isDisabled());
			secondStartValue.setText("1");
			assertFalse(apply.isDisabled());
			return null;
		});
	}
}
