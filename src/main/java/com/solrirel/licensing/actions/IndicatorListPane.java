/*
 * Displays the indicators of the current data file as a filtered, sorted, multi-select list. When
 * nothing can be shown, a message pane takes the list's place, and a details or correlation pane
 * appears depending on how many items are selected. Each time the settings provider property
 * changes, loadFromDataFile refills the indicators and correlation matrix after license checks, or
 * sets an explanatory message instead. The model's filter mode and used names drive a FilteredList
 * predicate, and its sort-order comparator drives the SortedList that feeds the ListView.
 * Selection changes go to the editor context as name sets, and selected names can be dragged out
 * under INDICATOR_FORMAT.
 */
package com.solrirel.licensing.actions;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.license.LicenseFeature;
import com.solrirel.api.matrix.CorrelationMatrix;
import com.solrirel.api.model.IndicatorFilter;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing9.Translation;

/**
 * Shows the list of indicators of the selected data file.
 */
public class IndicatorListPane extends VBox {

    /**
     * Drag-and-drop key; the content stored under it is a String array of the selected indicator
     * names.
     */
    public static final DataFormat INDICATOR_FORMAT = new DataFormat(
            "solrirel/indicators");

    private ModelDocument model;
    /**
     * Shared by the pair and multi correlation panes; it is reset to null on every reload and set
     * again only when the data file passes all checks.
     */
    private ObjectProperty<CorrelationMatrix> indicatorCorrelations = new SimpleObjectProperty<>();
    private SimpleListProperty<IndicatorDetails> indicators = new SimpleListProperty<>(
            FXCollections.observableArrayList());
    /**
     * Null after a successful load; any non-null text wins in the placeholder label and forces the
     * placeholder pane visible.
     */
    private StringProperty message = new SimpleStringProperty();
    private ListView<IndicatorDetails> indicatorListView;
    private IndicatorDetailsPanel selectedItemsBar;
    private CorrelationIndicator pairCorrelationsPane;
    private SortedList<IndicatorDetails> sortedIndicators;
    private Chart multiCorrelationsPane;


	IndicatorListPane(ModelDocument model, EditorContext editorContext,
			ObjectProperty<AppSettingsProvider> property) {

        getStyleClass().add("indicator-list");

        this.model = model;
		
		VBox.setVgrow(this, Priority.ALWAYS);
		HBox.setHgrow(this, Priority.ALWAYS);

		// A fresh predicate is built whenever the used names or the filter mode change.
		// FilteredList refilters only when its predicate property changes, so listing
		// model.getNames() as a dependency is what makes the list react when an indicator becomes
		// used or unused.
		ObjectBinding<Predicate<IndicatorDetails>> binding = Bindings.createObjectBinding(
			() -> new Predicate<IndicatorDetails>() {
				@Override
				public boolean test(IndicatorDetails t) {
					return matchesFilter(t);
				}

				private boolean matchesFilter(IndicatorDetails t) {
					switch(model.getIndicatorFilter()) {
						case SHOW_USED:
							return model.getNames().contains(t.getName());
						case SHOW_UNUSED:
							return !model.getNames().contains(t.getName());
						case SHOW_ALL:
						// Any filter value other than the two above shows every indicator.
						default:
							return true;
					}
				}
			},
			new Observable[] {
				model.getNames(),
				model.indicatorFilterProperty()
			}
		);

		FilteredList<IndicatorDetails> list = new FilteredList<>(indicators);
		list.predicateProperty().bind(binding);

		// Created before buildLayout because the placeholder label binding built there reads
		// sortedIndicators.
		sortedIndicators = new SortedList<>(list);
		sortedIndicators.comparatorProperty().bind(model.indicatorSortOrderProperty());

		// Must run before the lines below, since it creates indicatorListView.
		buildLayout();

		indicatorListView.setItems(sortedIndicators);
		// When the filtered result is empty, the list is hidden and takes no layout space, which
		// in turn makes the placeholder pane visible.
		indicatorListView.visibleProperty().bind(Bindings.isNotEmpty(sortedIndicators));
		indicatorListView.managedProperty().bind(Bindings.isNotEmpty(sortedIndicators));

		// Type-to-select: keystrokes collect here, and once typing pauses for 500 ms, the first
		// item in sorted order whose lowercased name starts with the lowercased text is selected alone and
		// scrolled to.
		StringBuilder userInput = new StringBuilder();
		Timeline timeline = new Timeline(new KeyFrame(Duration.millis(500), ae -> {
			String keyword = userInput.toString();
			try {
				if(!StringUtils.isBlank(keyword)) {
					MultipleSelectionModel<IndicatorDetails> selectionModel = indicatorListView.getSelectionModel();

					for(IndicatorDetails t : sortedIndicators) {
						if(t.getName().toLowerCase().startsWith(keyword.toLowerCase())) {
							selectionModel.clearSelection();
							selectionModel.select(t);

							if(selectionModel.getSelectedIndex() >= 0) {
								indicatorListView.scrollTo(selectionModel.getSelectedIndex());
							}

							break;
						}
					}
				}
			} finally {
				// Cleared even if the search throws, so the next burst of typing starts from empty
				// text.
				userInput.setLength(0);
			}
		}));
		timeline.setCycleCount(1);

		indicatorListView.setOnKeyTyped(event -> {
			userInput.append(event.getCharacter());

			// Restarting on every keystroke makes the search fire 500 ms after the last key, so
			// typing "ab" quickly searches for "ab" rather than "a" and then "b".
			timeline.stop();
			timeline.play();
		});

		// The listener covers later changes; the direct call loads whatever provider is already
		// set, and a null one yields the not-selected message.
		property.addListener((observable, oldValue, newValue) -> loadFromDataFile(newValue));
		loadFromDataFile(property.get());

		// Passes the names of the selected indicators on to the editor
		selectedIndicators().addListener((ListChangeListener<IndicatorDetails>) change ->
			editorContext.setSelectedIndicatorNames(
					change.getList().stream().map(IndicatorDetails::getName).collect(Collectors.toSet())));
    }

    private ListView<IndicatorDetails> createIndicatorListView() {
    	final ListView<IndicatorDetails> view = new ListView<>();
		view.getStyleClass().add("edge-to-edge");
		view.getStyleClass().add("dense");
		view.getStyleClass().add("striped");

		// Multiple selection is what lets the pair and multi correlation panes be reached.
		view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		view.setCellFactory(lv -> new ApplicationMain2());

		// Drags the names of the selected indicators
		view.setOnDragDetected(event -> {
			String[] selectedItem = view.getSelectionModel()
					.getSelectedItems().stream().map(IndicatorDetails::getName).toArray(String[]::new);

			Dragboard db = view.startDragAndDrop(TransferMode.ANY);
			ClipboardContent content = new ClipboardContent();
			content.put(INDICATOR_FORMAT, selectedItem);
			db.setContent(content);

			event.consume();
		});

		return view;
	}

	private void buildLayout() {
    	setPadding(Insets.EMPTY);

		indicatorListView = createIndicatorListView();
		VBox.setVgrow(indicatorListView, Priority.ALWAYS);
		getChildren().add(indicatorListView);

		// Alternative pane for when the list is hidden
		BooleanBinding rulesPaneVisible = message.isNotEmpty().or(indicatorListView.visibleProperty().not());
		// Because loadFromDataFile leaves message null only when it has added indicators, this
		// button appears only when indicators are loaded but the filter hides all of them.
		BooleanBinding removeFilterBtnVisible = message.isEmpty().and(indicatorListView.visibleProperty().not());

		Label noDataAvailLabel = ControlFactory.createLabel(
			Bindings.createStringBinding(() -> {
				if(message.get() != null) {
					return message.get();
				} else if(indicators.isEmpty()) {
					return Translation.IndicatorView_no_indicator_available.translation();
				} else if(sortedIndicators.isEmpty()) {
					if(model.getIndicatorFilter() == IndicatorFilter.SHOW_UNUSED) {
						return Translation.IndicatorView_all_indicators_are_used.translation();
					} else {
						return Translation.IndicatorView_no_indicators_are_used.translation();
					}
				} else {
					return Translation.IndicatorView_no_indicator_available.translation();
				}
			}, message, model.indicatorFilterProperty(), indicators, sortedIndicators),
			rulesPaneVisible);

		Button btn = ControlFactory.createButton(Translation.IndicatorView_remove_filter,
			(EventHandler<ActionEvent>) event -> model.setIndicatorFilter(IndicatorFilter.SHOW_ALL));
		btn.visibleProperty().bind(removeFilterBtnVisible);
		btn.managedProperty().bind(removeFilterBtnVisible);

		VBox rulesPane = new VBox(20, noDataAvailLabel, btn);
		rulesPane.setPadding(new Insets(20));
		rulesPane.visibleProperty().bind(rulesPaneVisible);
		rulesPane.managedProperty().bind(rulesPaneVisible);
		getChildren().add(rulesPane);

		// Alternative panes for when items are selected
		ObservableList<IndicatorDetails> observableSelectedItems = indicatorListView.getSelectionModel().getSelectedItems();

		// Details of one selected item
		selectedItemsBar = new IndicatorDetailsPanel(observableSelectedItems);
		// At most one of the three selection panes shows, chosen by a selection count of 1, 2 or
		// more than 2; all of them hide while this pane is 200 pixels wide or narrower.
		BooleanBinding selectedItemsBarVisible = widthProperty().greaterThan(200)
			.and(Bindings.size(observableSelectedItems).isEqualTo(1));
		selectedItemsBar.visibleProperty().bind(selectedItemsBarVisible);
		selectedItemsBar.managedProperty().bind(selectedItemsBarVisible);
		getChildren().add(selectedItemsBar);

		// Correlations of two selected items
		pairCorrelationsPane = new CorrelationIndicator(indicatorCorrelations, observableSelectedItems);
		BooleanBinding pairCorrelationsPaneVisible = widthProperty().greaterThan(200)
			.and(Bindings.size(observableSelectedItems).isEqualTo(2));
		pairCorrelationsPane.visibleProperty().bind(pairCorrelationsPaneVisible);
		pairCorrelationsPane.managedProperty().bind(pairCorrelationsPaneVisible);
		getChildren().add(pairCorrelationsPane);

		// Correlations of more than 2 selected items
		multiCorrelationsPane = new Chart(indicatorCorrelations, observableSelectedItems);
		BooleanBinding multiCorrelationsPaneVisible = widthProperty().greaterThan(200)
			.and(Bindings.size(observableSelectedItems).greaterThan(2));
		multiCorrelationsPane.visibleProperty().bind(multiCorrelationsPaneVisible);
		multiCorrelationsPane.managedProperty().bind(multiCorrelationsPaneVisible);
		getChildren().add(multiCorrelationsPane);
    }

    private void loadFromDataFile(AppSettingsProvider provider) {
		// Clears all earlier state first, so a failed load never leaves a previous file's
		// indicators or correlations on screen.
		indicators.clear();
		indicatorCorrelations.set(null);
		message.set(null);

		if(provider != null) {
			AppSettings s = provider.getSettings();
			List<IndicatorDetails> validIndicators = s.getValidIndicators();

			// An incomplete file, or one with no valid indicators, is reported as corrupted.
			if(s.isComplete() && !CollectionUtils.isEmpty(validIndicators)) {
				boolean isLicensed = true;

				// For example, 150 cases of raw data need both UNLDF and DFRAW, while 80 cases of
				// covariance data need only DFCOV. Each check is evaluated, and any false one
				// blocks the load.
				if(s.getNumberOfCases() > 100) {
					isLicensed &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.UNLDF);
				}

				if(s.isCovarianceData()) {
					isLicensed &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.DFCOV);
				} else {
					isLicensed &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.DFRAW);
				}

				if(isLicensed) {
					indicators.addAll(validIndicators);
					indicatorCorrelations.set(s.getIndicatorCovariances());
				} else {
					message.set(Translation.IndicatorView_datafile_size_not_licensed.translation());
				}
			} else {
				message.set(Translation.IndicatorView_datafile_corrupted.translation());
			}
		} else {
			message.set(Translation.IndicatorView_datafile_not_selected.translation());
		}
    }

	/**
	 * Live selection list of the ListView; it needs indicatorListView, which buildLayout creates
	 * during construction.
	 */
	public ObservableList<IndicatorDetails> selectedIndicators() {
		return indicatorListView.getSelectionModel().getSelectedItems();
	}
    
}
