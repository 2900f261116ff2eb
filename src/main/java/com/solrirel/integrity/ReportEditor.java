/*
 * Shows whichever result ReportSession currently shows and follows it as it changes. show rebuilds
 * everything for a new result: it moves the listeners from the old result to the new one, fills
 * the group chooser, redraws the model pictures and builds the section tree from the selected
 * group's report. Selecting a tree node only records the selection on the result, and the
 * right-hand pane is filled by showSection when the result's position changes. Changes to any
 * report choice or to the path weighting redraw the pictures through one shared listener.
 */
package com.solrirel.integrity;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.license.core.ActionRef;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.BookingSlot;
import com.solrirel.license.core.InfoBlock;
import com.solrirel.license.core.LabelledTexts;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.actions.LicenseObserver;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.ChartCustomizePane;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The report viewer (REPORT_VIEWER): the result the view manager shows, its sections by report
 * type on the left, the chosen section on the right with its texts, tables and charts; a table
 * can be copied for a spreadsheet or as R code, a chart exported or its look changed.
 */
public class ReportEditor extends BorderPane implements LicenseObserver {

	/** A section of the tree: where it is in the report, and its title. */
	private record SectionNode(ActionRef ref, LocalizedMessage title) {
		@Override
		public String toString() {
			return title != null ? title.translation() : "";
		}
	}

	private final TreeView<Object> sections = new TreeView<>();
	private final VBox content = new VBox(10);
	private final Label title = new Label();
	private final ChoiceBox<String> groupChooser = new ChoiceBox<>();
	private final Button createDataFile = new Button(Translation.ReportEditor_create_datafile.translation());
	private ResultViewModel result;
	/**
	 * True while code changes the chooser's items or selection, so its listener does not take
	 * those changes for a user's choice and call show again.
	 */
	private boolean updating;
	/**
	 * Held in a field so show can remove this same instance from the previous result.
	 */
	private final javafx.beans.value.ChangeListener<BookingSlot> positionListener = (o, old, slot) -> showSection(slot);
	/** The choices of results drawn on the model, above the sections, and the models drawn. */
	private final VBox modelArea = new VBox(10);
	private final HBox pictures = new HBox(10);
	// a change listener, so the result has drawn the new choice on its models before they are shown
	private final javafx.beans.value.ChangeListener<Object> choiceListener = (o, old, choice) -> drawModels();

	public ReportEditor() {
		getStyleClass().add("reportviewer");
		sections.setShowRoot(false);
		sections.setPrefWidth(280);
		// Type headings hold a ReportType, not a SectionNode, so clicking them selects nothing on
		// the result.
		sections.getSelectionModel().selectedItemProperty().addListener((o, old, item) -> {
			if (result != null && item != null && item.getValue() instanceof SectionNode node) {
				result.setSelection(node.ref());
			}
		});
		groupChooser.getSelectionModel().selectedItemProperty().addListener((o, old, key) -> {
			// A user's pick of another group stores the new key and rebuilds the whole view,
			// because the tree, pictures and button all depend on the selected group.
			if (!updating && result != null && key != null && !key.equals(result.selectedKeyProperty().get())) {
				result.selectedKeyProperty().set(key);
				show(result);
			}
		});
		title.getStyleClass().add("text-caption");
		createDataFile.setOnAction(e -> createDataFile());
		HBox header = new HBox(10, title, groupChooser, createDataFile);
		header.setPadding(new Insets(10));
		content.setPadding(new Insets(10));
		modelArea.setPadding(new Insets(10, 10, 0, 10));
		ScrollPane scroll = new ScrollPane(new VBox(modelArea, content));
		scroll.setFitToWidth(true);
		setTop(header);
		setLeft(sections);
		setCenter(scroll);
		// Every later change of the shown result, including to null, goes through show; the direct
		// call covers a result already shown when the viewer is built.
		ReportSession.getInstance().shownResultProperty().addListener((o, old, now) -> show(now));
		show(ReportSession.getInstance().getShownResult());
	}

	/** Shows the result, at its first section when none was chosen before. */
	void show(ResultViewModel shown) {
		// Listeners come off the previous result first, so it no longer redraws this viewer after
		// being replaced.
		if (result != null) {
			result.positionProperty().removeListener(positionListener);
			ResultViewModel old = result;
			old.getAvailableTypes().forEach(type -> old.getChoiceProperty(type).removeListener(choiceListener));
			old.pathWeightingProperty().removeListener(choiceListener);
		}
		this.result = shown;
		content.getChildren().clear();
		modelArea.getChildren().clear();
		updating = true;
		groupChooser.getItems().clear();
		updating = false;
		TreeItem<Object> root = new TreeItem<>();
		sections.setRoot(root);
		// With no result, the viewer stays empty with no listeners attached, and later choices are
		// ignored because result is null.
		if (shown == null) {
			createDataFile.setVisible(false);
			title.setText("");
			return;
		}
		title.setText(shown.getAlgorithm().getTranslationKey().translation() + " : " + shown.getModelFileName());
		updating = true;
		groupChooser.getItems().setAll(shown.getGroupKeys());
		// The chooser appears only when there are at least two groups to pick from.
		groupChooser.setVisible(shown.getGroupKeys().length > 1);
		groupChooser.getSelectionModel().select(shown.selectedKeyProperty().get());
		updating = false;
		modelArea.getChildren().setAll(new NavigationPane(shown), pictures);
		shown.getAvailableTypes().forEach(type -> shown.getChoiceProperty(type).addListener(choiceListener));
		shown.pathWeightingProperty().addListener(choiceListener);
		drawModels();
		ReportModel report = shown.getSelectedGroup();
		// The data-file button appears only when the selected report offers parameter columns.
		createDataFile.setVisible(report.getParameters() != null && !report.getParameters().isEmpty());
		ActionRef first = null;
		// Sections are grouped by report type in the order of the ReportType constants, and types
		// without groups are skipped. Each group becomes a child whose ActionRef holds its type
		// and index, and the first one found is remembered.
		for (ReportType type : ReportType.values()) {
			List<BookingGroup> groups = report.getItems(type);
			if (groups.isEmpty()) {
				continue;
			}
			TreeItem<Object> typeItem = new TreeItem<>(type);
			typeItem.setExpanded(true);
			for (int i = 0; i < groups.size(); i++) {
				ActionRef ref = new ActionRef(type, i);
				typeItem.getChildren().add(new TreeItem<>(new SectionNode(ref, groups.get(i).getParent())));
				if (first == null) {
					first = ref;
				}
			}
			root.getChildren().add(typeItem);
		}
		shown.positionProperty().addListener(positionListener);
		// A position the result already holds is shown again; otherwise the first section is
		// selected, which does nothing when the report has no sections.
		if (shown.positionProperty().get() != null) {
			showSection(shown.positionProperty().get());
		} else if (first != null) {
			shown.setSelection(first);
		}
	}

	/** The models of the result shown, with the chosen results drawn on them. */
	private void drawModels() {
		pictures.getChildren().clear();
		// Each document is rendered to image bytes and loaded as a JavaFX image; a document that
		// fails is logged and left out while the others still show.
		for (com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument document : result.getDocuments()) {
			try {
				javafx.scene.image.Image image = new javafx.scene.image.Image(
						new java.io.ByteArrayInputStream(com.solrirel.licensing.actions.ModelRenderer.render(document, false)));
				javafx.scene.image.ImageView view = new javafx.scene.image.ImageView(image);
				view.setPreserveRatio(true);
				// the picture is drawn at twice the model's size
				view.setFitWidth(image.getWidth() / 2);
				pictures.getChildren().add(view);
			} catch (java.io.IOException e) {
				com.solrirel.logging.ErrorReporter.logError(e);
			}
		}
	}

	private void showSection(BookingSlot slot) {
		content.getChildren().clear();
		if (result == null || slot == null) {
			return;
		}
		ActionRef ref = slot.getTarget();
		List<BookingGroup> groups = result.getSelectedGroup().getItems(ref.getType());
		// A position whose index lies beyond the selected report's groups of that type leaves the
		// pane empty instead of failing.
		if (ref.getGroupIndex() >= groups.size()) {
			return;
		}
		BookingGroup group = groups.get(ref.getGroupIndex());
		Label sectionTitle = new Label(group.getParent().translation());
		sectionTitle.getStyleClass().add("title-3");
		content.getChildren().add(sectionTitle);
		// Items of any kind other than the four handled here add nothing to the pane.
		for (Object item : group.getItems()) {
			if (item instanceof LabelledTexts texts) {
				content.getChildren().add(caption(texts.getStatusMessage()));
				for (LocalizedMessage text : texts.getTexts()) {
					Label label = new Label(text.translation());
					label.setWrapText(true);
					content.getChildren().add(label);
				}
			} else if (item instanceof InfoBlock block) {
				for (InfoBlock.TextEntry entry : block.getEntries()) {
					Label label = new Label(entry.getText());
					label.setWrapText(true);
					if (entry.isBold()) {
						label.getStyleClass().add("text-bold");
					}
					content.getChildren().add(label);
				}
			} else if (item instanceof Triple<?, ?, ?> table) {
				// Each table gets its caption, the table and a row with copy-for-spreadsheet and
				// R-code buttons, in that order.
				TripleTableView view = new TripleTableView(table);
				content.getChildren().addAll(caption(table.getTitle()), view,
						actions(new CopyToExcelAction(view), new CopyRCodeAction(table)));
			} else if (item instanceof ChartBuilder chart) {
				XYChart<?, ?> node = ChartBuilder.build(chart);
				node.setMinHeight(400);
				ChartCustomizePane properties = new ChartCustomizePane(chart);
				HBox chartRow = new HBox(10, node, properties);
				HBox.setHgrow(node, javafx.scene.layout.Priority.ALWAYS);
				content.getChildren().addAll(caption(chart.getTitle()), chartRow,
						actions(new ChartPropertiesToggle(chart), new ChartExportAction(chart)));
				// Styles are applied once the chart is in a scene, after CSS and layout have run,
				// so the nodes those steps create are present for applyStyles.
				node.sceneProperty().addListener((o, old, scene) -> {
					if (scene != null) {
						node.applyCss();
						node.layout();
						chart.applyStyles(node);
					}
				});
			}
		}
	}

	/**
	 * Writes the columns of case values the report offers (scores, residuals) that are chosen by
	 * default into a new data file of the result's project, and opens it.
	 */
	private void createDataFile() {
		// The result names its project; when the project manager finds none, the user is told and
		// nothing is written.
		com.solrirel.integrity.verify.Workspace project = com.solrirel.crypto.ReportServices.getInstance().getProjectManager()
				.findProject(result.getProjectName());
		if (project == null) {
			com.solrirel.licensing2.Dialogs.notifyActionProblem();
			return;
		}
		// Only parameter columns marked as selected are exported.
		List<com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator> columns = result.getSelectedGroup()
				.getParameters().stream().filter(c -> c.isSelected()).collect(java.util.stream.Collectors.toList());
		// the project takes a file as a data file by its extension
		String name = result.getModelFileName() + " (" + Translation.ReportEditor_create_datafile.translation() + ").csv";
		// The export runs as a dialog task; a null outcome counts as a failure.
		com.solrirel.licensing2.Dialogs.runTask(new DataFileExportTask(columns, project, name), settings -> {
			if (settings != null) {
				com.solrirel.licensing2.Dialogs.notifyDatafile(settings);
			} else {
				com.solrirel.licensing2.Dialogs.notifyActionProblem();
			}
		});
	}

	private static Label caption(LocalizedMessage text) {
		Label label = new Label(text != null ? text.translation() : "");
		label.getStyleClass().add("text-bold");
		return label;
	}

	private static HBox actions(MenuAction... actions) {
		HBox row = new HBox(10);
		for (MenuAction action : actions) {
			Button button = new Button();
			// A button follows the action's bound text expression when it has one; otherwise it
			// gets the fixed translated text.
			if (action.getTextExpression() != null) {
				button.textProperty().bind(action.getTextExpression());
			} else {
				button.setText(action.getTranslationKey().translation());
			}
			button.getStyleClass().add("secondary-button");
			button.setOnAction(e -> action.execute());
			row.getChildren().add(button);
		}
		return row;
	}

	/** The toolbar of the viewer: back to the projects, save the result shown, compare it with another. */
	@Override
	public void onShown(com.solrirel.licensing.ToolbarItem item) {
		com.solrirel.licensecheck.MainToolBar toolbar = com.solrirel.licensecheck.MainToolBar.getInstance();
		toolbar.clearItems();
		toolbar.addBrand(ReportSession.getInstance().getBrandAction());
		// Save and compare are offered only while a result is shown.
		if (result != null) {
			toolbar.addMenuAction(new com.solrirel.ThDut9Ze6MafaTV.SaveAction());
			toolbar.addMenuAction(new com.solrirel.ThDut9Ze6MafaTV.CompareAction(result, getScene()));
		}
	}

	@Override
	public void onHidden(com.solrirel.licensing.ToolbarItem item) {
		// the viewer keeps its result while another view is shown
	}
}
