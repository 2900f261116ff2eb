/*
 * Builds a side panel for the report entry held in a shared selection property. On each selection
 * change it detaches the previous entry's drawing from the model document, rebuilds its own
 * controls for the new entry, then draws that entry on the document, or else refreshes the
 * document's links and clears its modified flag. The rebuilt content is a title with an optional
 * chooser among all session entries, followed by a two-column grid of captions and choosers,
 * action buttons and an automatic-rerun switch. The panel also passes itself to the event bus as a
 * key-value store and re-renders the selected view model when put is called.
 */
package com.solrirel.licensing.actions;

import atlantafx.base.controls.ToggleSwitch;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.api.settings.ResultNavigationMode;
import com.solrirel.licensing9.Translation;
import com.solrirel.license4.ReportEntry;
import com.solrirel.license4.ReportSession;
import com.solrirel.crypto.KeyValueStore;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.licensing.LabelBuilder;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;

class ResultPanel extends VBox implements KeyValueStore {

	/**
	 * Shared with the caller; the buttons and choosers built in showResult read and write it, so
	 * it outlives every rebuild.
	 */
	private ObjectProperty<ReportEntry> selectedResult;

	public ResultPanel(ModelDocument document, ObjectProperty<ReportEntry> selectedResult) {
		this.selectedResult = selectedResult;
		setSpacing(10);
		VBox.setVgrow(this, Priority.ALWAYS);

		// The old entry's drawing is removed before the panel is rebuilt and the new entry is
		// drawn, so the document never shows the old result after the switch.
		selectedResult.addListener((ObservableValue<? extends ReportEntry> observableValue, ReportEntry oldResult, ReportEntry result) -> {
			if (oldResult != null && oldResult.getProject() != null) {
				oldResult.getProject().showOn(null);
			}
			showResult(result);

			// the chosen results are drawn on the model the editor shows
			if (result != null && result.getProject() != null) {
				result.getProject().showOn(document);
			} else {
				// With no drawable result, the document refreshes its links and is flagged as
				// unmodified.
				document.refreshLinks();
				document.setModified(false);
			}
		});
		// Hands the panel to the event bus singleton; keys and put below form the store side it
		// answers through.
		SimpleEventBus.getInstance().report(this);
	}

	/**
	 * Clears every child first, so a null entry or one whose project is not loaded leaves the
	 * panel empty; the selection listener calls this with each new value.
	 */
	public void showResult(ReportEntry result) {
		getChildren().clear();
		if (result != null && result.isProjectLoaded()) {

			// show controls for opening the current or a specific result
			Button openCurrentReportContextAgnostic = new Button(Translation.PathModelEditor_open_current_report.translation());
			openCurrentReportContextAgnostic.disableProperty().bind(selectedResult.isNull());
			openCurrentReportContextAgnostic.setContentDisplay(ContentDisplay.TEXT_ONLY);
			openCurrentReportContextAgnostic.getStyleClass().add("accent");
			openCurrentReportContextAgnostic.setOnAction(evt -> {
				ResultViewModel currentViewModel = selectedResult.get().getProject();
				if (currentViewModel != null) {
					ReportSession.getInstance().handle(currentViewModel);
				} else {
					ReportSession.getInstance().discard(selectedResult.get());
				}
			});
			// allow to choose any of the current results and discard results
			LabelBuilder labelBuilder = LabelBuilder.builder().start();

			labelBuilder.title(result.getAlgorithm().getShortName());

			// A chooser among the session's entries appears only when there are at least two; with
			// a single entry only the algorithm title is shown.
			ReportEntry[] allResults = ReportSession.getInstance().getEntries().toArray(ReportEntry[]::new);
			if (allResults.length > 1) {
				Hyperlink otherResults = ControlFactory.createChooser(allResults, selectedResult, (ReportEntry entry) -> Translation.PathModelEditor_s_results_calculated_with_on.withParameters(entry.getAlgorithm().getTranslationKey(), entry.getDataFileName()), Translation.PathModelEditor_other_results);
				labelBuilder.add(otherResults);
			}

			LabelBuilder finished = labelBuilder.build();
			getChildren().add(finished);

			ResultViewModel viewModel = result.getProject();

			// Row cursor for the grid: algorithm sits on row 0, and each later section calls
			// incrementAndGet once for its caption and get for its value on the same row, so with
			// several group keys and a part-name list the data file is row 1, group row 2, parts
			// row 3.
			AtomicInteger rowIndex = new AtomicInteger();
			GridPane grid = new GridPane(10, 10);
			// Column 0 keeps default sizing for captions, while column 1 grows to take the
			// remaining width.
			grid.getColumnConstraints().add(new ColumnConstraints());
			ColumnConstraints textColumn = new ColumnConstraints();
			textColumn.setHgrow(Priority.ALWAYS);
			grid.getColumnConstraints().add(textColumn);
			grid.setMaxWidth(Double.MAX_VALUE);
			VBox.setVgrow(grid, Priority.ALWAYS);
			grid.setPadding(new Insets(0, 10, 10, 10));

			getChildren().add(grid);
			// add basic info section
			grid.add(ControlFactory.createCaption(Translation.common_algorithm), 0, rowIndex.get());
			grid.add(ControlFactory.createLabel(viewModel.getAlgorithm().getTranslationKey(), CellTag.BOLD), 1, rowIndex.get());
			grid.add(ControlFactory.createCaption(Translation.ResultNavigationView_data_file), 0, rowIndex.incrementAndGet());
			grid.add(ControlFactory.createLabel(viewModel.getDataFileName()), 1, rowIndex.get());

			String[] groupKeys = viewModel.getGroupKeys();

			// The group chooser appears only for two or more keys and writes the same
			// selectedKeyProperty as the part-name chooser below.
			if (groupKeys.length > 1) {
				Hyperlink groupChooser = ControlFactory.createChooser(groupKeys,
						viewModel.selectedKeyProperty(),
						Translation::UNTRANSLATED, null);

				grid.add(ControlFactory.createCaption(Translation.ResultNavigationView_data_group), 0,
						rowIndex.incrementAndGet());
				grid.add(groupChooser, 1, rowIndex.get());
			}

			String[] partNameKeys = viewModel.getPartNames();

			// A null part-name array skips this row; its caption text comes from the algorithm's
			// segment decoration label.
			if (partNameKeys != null) {
				Hyperlink partNameChooser = ControlFactory.createChooser(partNameKeys,
						viewModel.selectedKeyProperty(),
						Translation::UNTRANSLATED, null);
							grid
									.add(ControlFactory.createCaption(viewModel.getAlgorithm().getSegmentDecorationLabel()), 0, rowIndex.incrementAndGet());
				grid.add(partNameChooser, 1, rowIndex.get());
			}

			// Without decorations a single caption spans both columns; otherwise one
			// caption-and-chooser row is added per available navigation node type, bound to that
			// type's choice property.
			if (!viewModel.hasDecorations()) {
				Label none = ControlFactory.createCaption(Translation.ResultNavigationView_there_are_no_visual_results_ff);
				none.setPadding(new Insets(15, 0, 0, 0));
				grid.add(none, 0, rowIndex.incrementAndGet(), 2, 1);
			} else {
				for (NavigationNodeType type : viewModel.getAvailableTypes()) {

					Hyperlink chooser = ControlFactory.createChooser(viewModel.getChoices(type),
							viewModel.getChoiceProperty(type),
							ResultViewModel.DecoratorChoice::getChoiceLabel, null);

					grid.add(ControlFactory.createCaption(type.getTranslationKey()), 0, rowIndex.incrementAndGet());
					grid.add(chooser, 1, rowIndex.get());
				}
			}

			// Lists every ResultNavigationMode value, bound to the view model's path weighting
			// property.
			if (viewModel.getAlgorithm().isPathHighlightingPossible()) {
				Hyperlink chooser = ControlFactory.createChooser(ResultNavigationMode.values(),
						viewModel.pathWeightingProperty(),
						ResultNavigationMode::getLabel, null);

				grid.add(ControlFactory.createCaption(Translation.ResultNavigationView_highlight_pathes), 0, rowIndex.incrementAndGet());
				grid.add(chooser, 1, rowIndex.get());
			}

			// Acts on the current selection at click time: a loaded view model is handed to the
			// report session, otherwise the entry is discarded.
			Button openFullReport = ControlFactory.createButton(Translation.PathModelEditor_open_full_report,
					(evt) -> {
						ResultViewModel map = selectedResult.get().getProject();
						if (map != null) {
							ReportSession.getInstance().handle(map);
						} else {
							ReportSession.getInstance().discard(selectedResult.get());
						}
					});
			openFullReport.getStyleClass().add("accent");
			// After discarding, selection moves to the first remaining entry, or to null when none
			// remain, and the selection listener then rebuilds this panel.
			Button discardOpenedResult = ControlFactory.createButton(Translation.PathModelEditor_discard_results, (evt) -> {
				ReportSession.getInstance().discard(selectedResult.get());
				ObservableList<ReportEntry> reports = ReportSession.getInstance().getEntries();
				if (reports.size() > 0) {
					selectedResult.set(reports.get(0));
				} else {
					selectedResult.set(null);
				}
			});

			grid.add(new HBox(10, openFullReport, discardOpenedResult), 0, rowIndex.incrementAndGet(), 2, 1);

			ToggleSwitch rerunAlgorithmAutomatically = new ToggleSwitch(Translation.PathModelEditor_recalculate_automatically.translation());
			// GRAPHIC_ONLY hides the switch text, so the tooltip carries its label.
			rerunAlgorithmAutomatically.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			BooleanProperty rerun = ModelEditorPane.getInstance().getRerunAlgorithmAutomatically2();
			// Bound both ways to the editor pane's property, so the switch and that property
			// always agree across rebuilds.
			rerunAlgorithmAutomatically.selectedProperty().bindBidirectional(rerun);
			rerunAlgorithmAutomatically.setTooltip(new Tooltip(Translation.PathModelEditor_recalculate_automatically.translation()));

			grid.add(rerunAlgorithmAutomatically, 0, rowIndex.incrementAndGet(), 2, 1);

		}
	}

	/**
	 * Ignores key and value: any call re-renders the selected entry's view model, if there is one.
	 */
	@Override
	public void put(StoreKey key, Object o) {
		ReportEntry selectedEntry = selectedResult.get();
		if (selectedEntry != null && selectedEntry.getProject() != null) {
			selectedEntry.getProject().render();
		}
	}

	/**
	 * Declares the only key this store answers to.
	 */
	@Override
	public Set<StoreKey> keys() {
		return Set.of(StoreKey.NUMBER_FORMAT_PREFERENCES_UPDATED);
	}

}
