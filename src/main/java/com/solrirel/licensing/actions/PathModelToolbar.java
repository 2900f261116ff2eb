/*
 * Builds a side panel of formatting controls for a diagram editor and keeps those controls in step
 * with the editor's current selection. The constructor builds the layout once and then binds it to
 * the EditorContext. Bold, italic and underline toggles and two display switches are bound both
 * ways to the selection state and the settings. Row visibility follows flags in the selection
 * state, and a listener on the selected elements refreshes the shown values. Every control runs
 * its MenuAction and then calls updateSelectionState, so color swatches and menu-button icons show
 * a value only when all selected elements share it.
 */
package com.solrirel.licensing.actions;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.ThDut9Ze6MafaTV.AddMarkerContextAction;
import com.solrirel.actions.BoldAction;
import com.solrirel.actions.ItalicAction;
import com.solrirel.actions.UnderlineAction;
import com.solrirel.actions.FontSizeAction;
import com.solrirel.actions.DefaultStyleAction;
import com.solrirel.actions.NoAutoColoringAction;
import com.solrirel.actions.DistributeVerticalAction;
import com.solrirel.ThDut9Ze6MafaTV.MatchWidthAction;
import com.solrirel.ThDut9Ze6MafaTV.BorderSizeMenuItem;
import com.solrirel.actions.ShapeAction;
import com.solrirel.ThDut9Ze6MafaTV.EditSettingsAction;
import com.solrirel.ThDut9Ze6MafaTV.ModelValidateEntry;
import com.solrirel.ThDut9Ze6MafaTV.ReportMenuEntry;
import com.solrirel.ThDut9Ze6MafaTV.ApplicationModel;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.ThDut9Ze6MafaTV.StringPropertyAction;
import com.solrirel.ThDut9Ze6MafaTV.ModelChildrenAction;
import com.solrirel.ThDut9Ze6MafaTV.RoutingStyleAction;
import com.solrirel.ThDut9Ze6MafaTV.ThemeAction;
import com.solrirel.ThDut9Ze6MafaTV.ModelChildrenAction;
import com.solrirel.actions.ClassAnchor2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.editor.util.view.AccessibilitySupport;
import com.solrirel.ui.controls.ColorButton;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.CellTag;
import com.solrirel.api.model.Alignment;
import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.DecorationColorTarget;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType.ShapeType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.RoutingStyle;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A BorderPane with two icon commands at the top, the labeled formatting rows in the center, and
 * two display switches at the bottom.
 */
public class PathModelToolbar extends BorderPane {

	/**
	 * Holds the canvas background color shown by canvasColorButton. updateSelectionState refreshes
	 * it from the settings on every call.
	 */
	private StringPropertyAction             canvasModel;
	/**
	 * One ApplicationModel per DecorationColorTarget, filled in buildLayout before any swatch
	 * button is created. updateSelectionState writes the common color of the selection into each
	 * model's value property.
	 */
	private Map<DecorationColorTarget, ApplicationModel> styleSwatches = new HashMap<>();
	private ToggleButton                     underlineToggle;
	/**
	 * These toolbar-local flags are flipped by the bottom toggle buttons and bound both ways to
	 * the matching settings properties in bindToDocument.
	 */
	private BooleanProperty                  showSpecialMarkers = new SimpleBooleanProperty();
	private BooleanProperty                  showAlignmentTools = new SimpleBooleanProperty();
	private ColorButton                      textColorButton, backgroundColorButton, borderColorButton, canvasColorButton;
	/**
	 * Set at the end of buildLayout so that bindToDocument builds the controls only once.
	 */
	private boolean                          initialized = false;
	private VBox                             lineRow, alignRow, indicatorsRow, coloringRow, textRow, borderRow, shapeRow, defaultsRow, canvasRow;
	private HBox                             styleRow;
	private Button                           sourceDecorationButton, targetDecorationButton, lineShapeButton, lineStyleButton, alignSelectedButton, shapeButton;
	private Button                           blackAndWhiteButton, defaultColoringButton, defaultStyleButton, noAutoColoringButton;
	private Button 							 alignLeftButton, alignRightButton, alignTopButton, alignBottomButton, distributeHorizontalButton, distributeVerticalButton, increaseTextButton, decreaseTextButton, increaseBorderWidthButton, decreaseBorderWidthButton;
	private ToggleButton 					 boldToggle, italicToggle;
	
	public PathModelToolbar(EditorContext context) {
		getStyleClass().add("editor-toolbar");
		bindToDocument(context);
	}
	
	
	/**
	 * Pins a control to a 30 by 30 square by setting equal min and max sizes. Preferred size alone
	 * could still let the layout stretch or shrink it.
	 */
	private void setFixedSize(Region control) {
		var height = 30;
		control.setMinHeight(height);
		control.setMinWidth(height);
		control.setMaxHeight(height);
		control.setMaxWidth(height);
	}
	
	/**
	 * Used only for the two header commands. Unlike createCommandButton, it is 47 wide instead of
	 * square and gets no tooltip.
	 */
	private Button createIconButton(MenuAction action, EditorContext context) {
		var button = new Button();
		AccessibilitySupport.describe(button, action);
		button.setMinWidth(47.0);
		button.setMaxWidth(47.0);
		button.setMinHeight(30.0);
		button.setMaxHeight(30.0);
		button.setAlignment(Pos.BASELINE_CENTER);
		button.setPadding(Insets.EMPTY);
		button.setPickOnBounds(true);
		button.setGraphic(action.getIcon().createNode());
		// Some actions return no disabled expression, and such buttons stay enabled.
		BooleanExpression disableProperty = action.disabledProperty();
		if(disableProperty != null) {
			button.disableProperty().bind(disableProperty);
		}
		// The refresh after execute makes swatches and icons reflect what the action just changed.
		button.setOnAction(a -> {
			action.execute();
			updateSelectionState(context);
		});
		return button;
	}
	
	/**
	 * Square 30 by 30 command button. A live text expression, when the action has one, drives the
	 * tooltip; otherwise a static translated tooltip is used. With neither, there is no tooltip.
	 */
	private Button createCommandButton(MenuAction action, EditorContext context) {
		var button = new Button();
		AccessibilitySupport.describe(button, action);
		button.setAlignment(Pos.BASELINE_CENTER);
		button.setPadding(Insets.EMPTY);
		button.setGraphic(action.getIcon().createNode());
		button.setPickOnBounds(true);
		setFixedSize(button);
		var keyTranslation = action.getTranslationKey();
		var dynamicText = action.getTextExpression();
		if(dynamicText != null) {
			var tooltip = new Tooltip();
			tooltip.textProperty().bind(dynamicText);
			button.setTooltip(tooltip);
		} else if(keyTranslation != null) {
			var tooltip = new Tooltip(keyTranslation.translation());
			
			button.setTooltip(tooltip);
		}
		// execute runs first so that updateSelectionState reads the model after the change.
		button.setOnAction(a -> {
			action.execute();
			updateSelectionState(context);
		});
		var disabled = action.disabledProperty();
		if(disabled != null) {
			button.disableProperty().bind(disabled);
		}
		return button;
	}
	
	/**
	 * Both wrappers differ only in the action type whose value property the color button edits.
	 */
	private ColorButton createColorButton(StringPropertyAction action) {
		return createPropertyButton(action, action.getValueProperty());
	}
	
	private ColorButton createStyleSwatchButton(ApplicationModel action) {
		return createPropertyButton(action, action.getValueProperty());
	}
	
	/**
	 * The color button edits the given property, and each change runs the action, which presumably
	 * reads that property. Unlike the other factories, this one binds the disabled state without a
	 * null check.
	 */
	private ColorButton createPropertyButton(MenuAction action, StringProperty property) {
		var result = ControlFactory.createColorButton(property);
		result.setAccessibleRole(AccessibleRole.BUTTON);
		result.disableProperty().bind(action.disabledProperty());
		result.setOnChange(action::execute);
		return result;
	}
	
	/**
	 * Builds two rows of menu buttons for connections: source end, routing style and target end on
	 * top, and line style below. Each entry's callback resets its button's graphic to the chosen
	 * value's icon. The lambdas read the button fields only when an entry runs, after the
	 * assignments on these lines have completed. Source and target offer the same decoration types
	 * and differ only in the boolean passed to getIcon.
	 */
	private Pane createLineDecorationPane(EditorContext context) {
		sourceDecorationButton = createMenuButton(Translation.ConnectionDecoration_source_decoration, Arrays.stream(ConnectionDecorationType.values())
				.map(t -> new ModelChildrenAction(context, t, () -> sourceDecorationButton.setGraphic(t.getIcon(true).createNode()))).toArray(ModelChildrenAction[]::new), context);
		lineShapeButton = createMenuButton(Translation.LineShape, Arrays.stream(RoutingStyle.values())
				.map(t -> new RoutingStyleAction(context, t, () -> lineShapeButton.setGraphic(t.getIcon().createNode()))).toArray(RoutingStyleAction[]::new), context);
		targetDecorationButton = createMenuButton(Translation.ConnectionDecoration_target_decoration, Arrays.stream(ConnectionDecorationType.values())
				.map(t -> new ModelChildrenAction(context, t, () -> targetDecorationButton.setGraphic(t.getIcon(false).createNode()))).toArray(ModelChildrenAction[]::new), context);
		lineStyleButton = createMenuButton(Translation.LineStyle, Arrays.stream(LineStyle.values())
				.map(t -> new ClassAnchor2(context, t, () -> lineStyleButton.setGraphic(t.getIcon().createNode()))).toArray(ClassAnchor2[]::new), context);
		// The two empty panes fill the remaining slots of the second row beside lineStyleButton.
		return new VBox(4, new HBox(5, sourceDecorationButton, lineShapeButton, targetDecorationButton), new HBox(5, lineStyleButton, new Pane(), new Pane()));
	}
	
	/**
	 * The menu button starts with no graphic until updateSelectionState or a chosen entry sets
	 * one. Each entry's translation key supplies the menu text and its icon supplies the graphic.
	 */
	private Button createMenuButton(LocalizedMessage key, MenuAction[] entries, EditorContext context) {
		var result = new Button();
		result.setAccessibleRole(AccessibleRole.BUTTON);
		AccessibilitySupport.describe(result, key);
		result.setTooltip(new Tooltip(key.translation()));
		result.setAlignment(Pos.BASELINE_CENTER);
		result.setPadding(Insets.EMPTY);
		result.setPickOnBounds(true);
		setFixedSize(result);
		// A fresh ContextMenu is built on every click, so entries are read from the array each
		// time. It opens at the click's screen position, which needs the toolbar to be in a scene
		// with a window.
		result.setOnMouseClicked(event -> {
			var menu = new ContextMenu();
			menu.setAutoHide(true);
			Arrays.stream(entries)
				.map(entry -> {
					var item = new MenuItem();
					item.setGraphic(entry.getIcon().createNode());
					item.setText(entry.getTranslationKey().translation());
					item.setOnAction(e -> {
						entry.execute();
						updateSelectionState(context);
					});
					return item;
				}).forEach(menu.getItems()::add);
			menu.show(getScene().getWindow(), event.getScreenX(), event.getScreenY());
		});
		return result;
	}
	
	/**
	 * The listener on the action's selected binding only pushes into the button, and it fires only
	 * on later changes. For bold, italic and underline, bindToDocument also binds the selected
	 * state both ways to the selection model.
	 */
	private ToggleButton createToggleButton(MenuAction action, EditorContext context) {
		var graphic = action.getIcon().createNode();
		var result = new ToggleButton("", graphic);
		AccessibilitySupport.describe(result, action);
		result.setAlignment(Pos.BASELINE_CENTER);
		result.setTooltip(new Tooltip(action.getTranslationKey().translation()));
		setFixedSize(result);
		result.setOnAction(e -> {
			action.execute();
			updateSelectionState(context);
		});
		if(action.disabledProperty() != null) {
			result.disableProperty().bind(action.disabledProperty());
		}
		var activeProperty = action.getSelectedBinding();
		if(activeProperty != null) {
			activeProperty.addListener((o, old, state) -> result.setSelected(state));
		}
		return result;
	}

	/**
	 * A click flips the property, and the listener mirrors the new value back into the button. The
	 * button then matches the property even when the property is changed from elsewhere, such as
	 * through the settings binding.
	 */
	private ToggleButton createBooleanToggleButton(BooleanProperty property, Icon slot, LocalizedMessage key) {
		var result = new ToggleButton("", slot.createNode());
		AccessibilitySupport.describe(result, key);
		result.setAlignment(Pos.BASELINE_CENTER);
		result.setTooltip(new Tooltip(key.translation()));
		setFixedSize(result);
		result.setOnAction(e -> property.set(!property.get()));
		property.addListener((o, old, state) -> result.setSelected(state));
		return result;
	}
	
	/**
	 * Builds every control and row exactly once. Rows are added to the center VBox in the order
	 * shown, and bindToDocument later hides the rows that do not fit the selection.
	 */
	private void buildLayout(EditorContext context) {
		setPadding(new Insets(15));
		var createOptionsCommand = createIconButton(new EditSettingsAction(context), context);
		var validateModelCommand = createIconButton(new ModelValidateEntry(context), context);
		var header = new VBox(5);
		header.getChildren().add(new HBox(6, createOptionsCommand, validateModelCommand));
		setTop(header);
		
		var content = new VBox(5);
		content.setPadding(new Insets(20, 0.0, 0.0, 0.0));
		setCenter(content);
		// Offers one ReportMenuEntry per Alignment value. Its graphic is set to a fixed icon,
		// unlike the other menu buttons, which are never given a fixed icon.
		alignSelectedButton = createMenuButton(Translation.main_menu_edit_align_selected_elements, Arrays.stream(Alignment.values()).map(t -> new ReportMenuEntry(context, t)).toArray(ReportMenuEntry[]::new), context);
		alignSelectedButton.setGraphic(Icon.ALIGN.createNode());
		
		distributeHorizontalButton = createCommandButton(new MatchWidthAction(context), context);
		distributeVerticalButton = createCommandButton(new DistributeVerticalAction(context), context);
		alignRow = createLabeledBox(Translation.PathModelEditor_align_adjust, new HBox(5, alignSelectedButton, distributeHorizontalButton, distributeVerticalButton));
		content.getChildren().add(alignRow);
		
		// Alignment indicators
		alignLeftButton = createCommandButton(new AddMarkerContextAction(context, AlignmentPosition.LEFT), context);
		alignRightButton = createCommandButton(new AddMarkerContextAction(context, AlignmentPosition.RIGHT), context);
		alignTopButton = createCommandButton(new AddMarkerContextAction(context, AlignmentPosition.TOP), context);
		alignBottomButton = createCommandButton(new AddMarkerContextAction(context, AlignmentPosition.BOTTOM), context);
		var alignBox = new HBox(5, alignLeftButton, new VBox(5, alignTopButton, alignBottomButton), alignRightButton);
		alignBox.setAlignment(Pos.CENTER_LEFT);
		indicatorsRow = createLabeledBox(Translation.PathModelEditor_indicators, alignBox);
		content.getChildren().add(indicatorsRow);
		
		// This loop must run before the swatch buttons below call get on the map, otherwise they
		// would receive null.
		Arrays.stream(DecorationColorTarget.values()).forEach(t -> styleSwatches.put(t, new ApplicationModel(context, t)));
		
		canvasModel = new StringPropertyAction(context);
		canvasColorButton = createColorButton(canvasModel);
		canvasRow = createLabeledBox(Translation.PathModelEditor_canvas, new HBox(5, canvasColorButton));
		content.getChildren().add(canvasRow);
		backgroundColorButton = createStyleSwatchButton(styleSwatches.get(DecorationColorTarget.BACKGROUND));
		
		// As in createLineDecorationPane, the callback reads the shapeButton field only later,
		// once it has been assigned.
		shapeButton = createMenuButton(Translation.Shape, Arrays.stream(ShapeType.values())
				.map(t -> new ShapeAction(context, t, () -> shapeButton.setGraphic(t.getIcon().createNode()))).toArray(ShapeAction[]::new), context);
		
		shapeRow = createLabeledBox(Translation.PathModelEditor_shape, new HBox(5, 
				backgroundColorButton, shapeButton));
		content.getChildren().add(shapeRow);
		
		// The arguments 1 and -1 pair an increase and a decrease button, as do the two
		// FontSizeAction buttons below.
		increaseBorderWidthButton = createCommandButton(new BorderSizeMenuItem(context, 1), context);
		decreaseBorderWidthButton = createCommandButton(new BorderSizeMenuItem(context, -1), context);
		borderColorButton = createStyleSwatchButton(styleSwatches.get(DecorationColorTarget.BORDER));
		borderRow = createLabeledBox(Translation.PathModelEditor_border, new HBox(5, borderColorButton, increaseBorderWidthButton, decreaseBorderWidthButton));
		content.getChildren().add(borderRow);
		
		textColorButton = createStyleSwatchButton(styleSwatches.get(DecorationColorTarget.TEXT_INNER));
		increaseTextButton = createCommandButton(new FontSizeAction(context, 1), context);
		decreaseTextButton = createCommandButton(new FontSizeAction(context, -1), context);
		textRow = createLabeledBox(Translation.PathModelEditor_text, new HBox(5, textColorButton, increaseTextButton, decreaseTextButton));
		content.getChildren().add(textRow);
		
		boldToggle = createToggleButton(new BoldAction(context), context);
		italicToggle = createToggleButton(new ItalicAction(context), context);
		underlineToggle = createToggleButton(new UnderlineAction(context), context);
		// The style toggles sit in a plain HBox with no label, and bindToDocument controls this
		// HBox's visibility directly.
		styleRow = new HBox(5, boldToggle, italicToggle, underlineToggle);
		content.getChildren().add(styleRow);
		
		blackAndWhiteButton = createCommandButton(new ThemeAction(context, PathColorScheme.BLACK_AND_WHITE), context);
		defaultColoringButton = createCommandButton(new ThemeAction(context, PathColorScheme.DEFAULT), context);
		defaultStyleButton = createCommandButton(new DefaultStyleAction(context, PathColorScheme.DEFAULT), context);
		noAutoColoringButton = createCommandButton(new NoAutoColoringAction(context, false), context);
		coloringRow = createLabeledBox(Translation.PathModelEditor_coloring, new HBox(5, defaultColoringButton, blackAndWhiteButton));
		content.getChildren().add(coloringRow);
		defaultsRow = createLabeledBox(Translation.PathModelEditor_defaults, new HBox(5, defaultStyleButton, noAutoColoringButton));
		content.getChildren().add(defaultsRow);
		lineRow = createLabeledBox(Translation.PathModelEditor_line, createLineDecorationPane(context));
		content.getChildren().add(lineRow);
		

		// These locals shadow the property fields, so this. is needed to pass the fields
		// themselves.
		var showSpecialMarkers = createBooleanToggleButton(this.showSpecialMarkers, Icon.SPECIAL_MARKERS, Translation.PathModelEditor_show_special_markers);
		var showAlignmentTools = createBooleanToggleButton(this.showAlignmentTools, Icon.ALIGNMENT_TOOLS, Translation.PathModelEditor_toggle_alignment_tools);
		
		setBottom(new VBox(5,
				new HBox(5, 
						showAlignmentTools,
						showSpecialMarkers)));
		initialized = true;
	}
	
	/**
	 * Binding managed as well as visible means a hidden row also gives up its layout space, so the
	 * rows below move up. Unbinding first lets this be called again for another context.
	 */
	private void bindVisibility(Node node, ObservableBooleanValue value) {
		node.visibleProperty().unbind();
		node.managedProperty().unbind();
		node.visibleProperty().bind(value);
		node.managedProperty().bind(value);
	}
	
	/**
	 * The order of steps matters here. The layout must exist before the toggles can be unbound and
	 * rebound, and updateSelectionState runs once so the controls show values before any selection
	 * change.
	 */
	private void bindToDocument(EditorContext context) {
		if(!initialized) {
			buildLayout(context);
		}
		boldToggle.selectedProperty().unbind();
		italicToggle.selectedProperty().unbind();
		underlineToggle.selectedProperty().unbind();
		showSpecialMarkers.unbind();
		showAlignmentTools.unbind();
		var model = context.getSelectionState();
		if(context != null) {
			// With bindBidirectional, the toggle first takes the model's current value, and from
			// then on either side updates the other.
			boldToggle.selectedProperty().bindBidirectional(model.bold);
			italicToggle.selectedProperty().bindBidirectional(model.italic);
			underlineToggle.selectedProperty().bindBidirectional(model.underline);
			showSpecialMarkers.bindBidirectional(context.getSettings().showSpecialMarkersProperty());
			showAlignmentTools.bindBidirectional(context.getSettings().showAlignmentToolsProperty());
			// Every change to the selected elements reruns updateSelectionState, so swatches and
			// icons follow the selection.
			model.selectedFactors.addListener((o, old, current) -> updateSelectionState(context));
			updateSelectionState(context);
		}
		// shapeButton needs nodes selected, while its row also shows for boxes, so a box-only
		// selection sees the row with just the background color.
		bindVisibility(shapeButton,     model.nodesSelected);
		bindVisibility(shapeRow,        model.nodesSelected.or(model.boxesSelected));
		bindVisibility(borderRow,       model.nodesSelected.or(model.boxesSelected).or(model.connectionsSelected));
		// Text and style controls need text to be enabled and at least one node or box selected.
		bindVisibility(textRow,         model.textDisabled.not().and(model.nodesSelected.or(model.boxesSelected)));
		bindVisibility(styleRow,        model.textDisabled.not().and(model.nodesSelected.or(model.boxesSelected)));
		bindVisibility(indicatorsRow,   model.indicatorsAvailable);
		bindVisibility(alignRow,        model.alignmentAvailable);
		bindVisibility(lineRow,         model.connectionsSelected);
	}
	
	/**
	 * Refreshes displayed values from the current selection. The canvas color is refreshed first,
	 * so it updates even when there is no selection.
	 */
	private void updateSelectionState(EditorContext context) {
		canvasModel.getValueProperty().set(context.getSettings().getBackgroundColor());
		var selection = context.getSelectionState().selectedFactors.get();
		if(selection == null) return;
		// Each target's getter results are collected into a set, and only a single distinct value
		// is shown. For example, two nodes that both have text color X give the set {X}, so X is
		// shown. If one has X and one has Y, the set has two entries and the swatch is cleared to
		// null. An empty selection also clears it.
		Arrays.stream(DecorationColorTarget.values()).forEach(target -> {
			var model = styleSwatches.get(target);
			var values = selection.stream().map(target.getGetter()).collect(Collectors.toSet());
			model.getValueProperty().set(values.size() == 1 ? values.iterator().next() : null);
		});
		// Only Connection elements count here, so a selection with no connections, or with
		// connections that disagree, leaves the button with no graphic.
		var sourceDecorations = selection.stream().filter(Connection.class::isInstance).map(Connection.class::cast).map(Connection::getSourceDecoration).collect(Collectors.toSet());
		sourceDecorationButton.setGraphic(sourceDecorations.size() == 1 ? sourceDecorations.iterator().next().getIcon(true).createNode() : null);
		var targetDecorations = selection.stream().filter(Connection.class::isInstance).map(Connection.class::cast).map(Connection::getTargetDecoration).collect(Collectors.toSet());
		targetDecorationButton.setGraphic(targetDecorations.size() == 1 ? targetDecorations.iterator().next().getIcon(false).createNode() : null);
		var lineShapes = selection.stream().filter(Connection.class::isInstance).map(Connection.class::cast).map(Connection::getRoutingStyle).collect(Collectors.toSet());
		lineShapeButton.setGraphic(lineShapes.size() == 1 ? lineShapes.iterator().next().getIcon().createNode() : null);
		var lineStyles = selection.stream().filter(Connection.class::isInstance).map(Connection.class::cast).map(Connection::getLineStyle).collect(Collectors.toSet());
		lineStyleButton.setGraphic(lineStyles.size() == 1 ? lineStyles.iterator().next().getIcon().createNode() : null);
		// Shape works the same way, over the ModelNode elements of the selection only.
		var shapeTypes = selection.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast).map(ModelNode::getShape).collect(Collectors.toSet());
		shapeButton.setGraphic(shapeTypes.size() == 1 ? shapeTypes.iterator().next().getIcon().createNode() : null);
	}

	
	/**
	 * Puts a bold localized label 3 pixels above the given control. Each labeled row in the center
	 * is built this way.
	 */
	private VBox createLabeledBox(LocalizedMessage key, Node node) {
		return new VBox(3,
				ControlFactory.createLabel(key, CellTag.BOLD),
				node);
	}
}
