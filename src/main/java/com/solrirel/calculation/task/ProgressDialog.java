/*
 * Shows the messages of a MessageLog as a scrolling column of labels inside a progress dialog. The
 * dialog's settings are the model file's data settings. When the base dialog asks for controls, it
 * adds a MessageLogPane fed by the log's live message list and the options view's detail action.
 * The pane adds rows for added messages, drops the rows of removed ones, and keeps each label in
 * step with its message's text properties.
 */
package com.solrirel.calculation.task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.license.floating3.DataSettingsDialog;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class ProgressDialog extends DataSettingsDialog {
	/**
	 * Each addControls call builds a new pane over this same log's list.
	 */
	private MessageLog runner;

	class MessageLogPane extends ScrollPane {

		/**
		 * A message's row and info button carry the message as user data, so removing the message
		 * from the list removes them too.
		 */
		public MessageLogPane(ObservableList<LicenseMessage> messages, Consumer<DisplayNamed> detailAction) {
			setPadding(new Insets(10));
			// the pane takes the page's width (its box and labels follow it): the page's columns do not
			// grow for a node over all of them
			parentProperty().addListener((o, old, page) -> {
				if (page instanceof Region region) {
					// Insets are read once, when the parent is set, so later inset changes are not
					// followed; a parent that is not a Region leaves the width unbound.
					prefWidthProperty().bind(region.widthProperty().subtract(region.getInsets().getLeft() + region.getInsets().getRight()));
				}
			});
			VBox box = new VBox(3);
			// The box is locked to the pane's width less 40, so a 500 px pane gives a 460 px box
			// and 450 px message labels.
			DoubleBinding width = widthProperty().subtract(30 + 10);
			box.minWidthProperty().bind(width);
			box.prefWidthProperty().bind(width);
			box.maxWidthProperty().bind(width);
			setContent(box);
			
			// keep the view scrolled to the newest message
			box.heightProperty().addListener(e -> setVvalue(1.0));

			messages.addListener(new ListChangeListener<LicenseMessage>() {
				@Override
				public void onChanged(Change<? extends LicenseMessage> c) {
					while (c.next()) {
						if (c.wasRemoved()) {
							// The list may be cleared off the FX thread (MessageLog.reset), so the rows
							// go on the FX thread, as the label updates below do.
							List<LicenseMessage> removed = new ArrayList<>(c.getRemoved());
							// The removed items are copied because the Change is only valid during
							// this callback. Nodes are matched by identity with their user data,
							// so every node of a removed message goes, info button included.
							Platform.runLater(() -> box.getChildren().removeIf(n -> removed.stream().anyMatch(m -> m == n.getUserData())));
						}
						if (c.wasAdded()) {
							c.getAddedSubList().forEach(m -> {
								// Child count before this message's nodes go in, so the tagging
								// step below touches only the one or two nodes made for it.
								int firstNode = box.getChildren().size();
								Label messageLabel =  ControlFactory.createLabel(m.messageProperty().get(), m.getSeverity().getStyles());
								// Text changes may come from any thread; they reach the label
								// through runLater.
								m.messageProperty().addListener((o, oldV, newV) -> {
									Platform.runLater(() -> messageLabel.setText(newV));
								});
								messageLabel.prefWidthProperty().bind(width.subtract(10));
								messageLabel.setWrapText(true);
								// With a title, the title label is right-anchored on the same row
								// as the message label, which is how a TaskStep shows its progress
								// text beside its name.
								if (m.titleProperty() == null) {
									box.getChildren().add(messageLabel);
								} else {
									Label titleLabel = ControlFactory.createLabel(m.titleProperty().get(), CellTag.BOLD);
									m.titleProperty().addListener((o, oldV, newV) -> {
										Platform.runLater(() -> titleLabel.setText(newV));
									});
									AnchorPane anchorPane = new AnchorPane(messageLabel, titleLabel);
									AnchorPane.setRightAnchor(titleLabel, 0.0);
									box.getChildren().add(anchorPane);
								}

								// Only documented errors get an info button, which hands the
								// message's DisplayNamed to the detail action.
								if (m.getSeverity() == MessageLevel.DOCUMENTED_ERROR) {
									box.getChildren().add(ControlFactory.createButton(Translation.common_info, event -> {
										detailAction.accept(m.getDisplayNamed());
									}));
								}
								box.getChildren().subList(firstNode, box.getChildren().size()).forEach(n -> n.setUserData(m));
							});
						}
					}
				}
			});
		}

	}

	public ProgressDialog(MessageLog runner) {
		super(Translation.AlgorithmDialog_progress.translation(), Icon.ALGORITHM_ICON);
		this.runner = runner;
	}

	protected void buildContent(AlgorithmOptionsView optionsView, ModelInfo modelInfo, DataSettings ds) {
		optionsView.addNode(new MessageLogPane(runner.getMessages(), optionsView.getDetailAction()));
	}

	protected DataSettings getDataSettings(ModelFileSettings modelSettings, ModelInfo modelInfo) {
		return modelSettings.getDataSettings();
	}

	public MessageLog getRunner() {
		return runner;
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		return this.getDataSettings(fileSettings, modelInfo);
	}

	@Override
	protected void addControls(AlgorithmOptionsView optionsView, ModelInfo modelInfo, AbstractSettings settings) {
		// The cast holds for settings from createSettings, which returns a DataSettings.
		buildContent(optionsView, modelInfo, (DataSettings) settings);
	}
}
