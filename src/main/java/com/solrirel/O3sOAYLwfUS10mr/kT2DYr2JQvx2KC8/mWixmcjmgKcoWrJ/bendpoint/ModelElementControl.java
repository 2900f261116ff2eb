/*
 * Displays one model node as a JavaFX control in a diagram editor and keeps it in step with that
 * node. The constructor builds all state. Five CSS string bindings are computed from the node's
 * font, colour and border properties, and the node's bounds are copied onto the control. It also
 * binds three text lines supplied by the editor behaviour, keeps an action list, ties visibility
 * to a foldable neighbour and tracks the control's centre. Changes reach it through observers
 * registered with observe. The local selected and invalid flags only feed the background style,
 * and a nested binder picks a problems tooltip, a results tooltip or none.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Point2D;
import javafx.scene.AccessibleRole;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.model.util.ElementDescriber;
import com.solrirel.crypto.StyleColorRole;
import com.solrirel.integrity3.NumberFormats;

/**
 * The control wraps a single model node, fixed at construction, and derives every visual property
 * from it plus its own selected and invalid flags.
 */
public class ModelElementControl extends Control implements ElementNode<ModelNode>, ElementSelectable {

	/**
	 * Stays null until setOwner is called.
	 */
	private EditorContext handler;
	private final ModelNode element;
	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private final StringProperty primaryText = new SimpleStringProperty();
	private final StringProperty secondaryText = new SimpleStringProperty();
	private final StringProperty tertiaryText = new SimpleStringProperty();
	/**
	 * Starts at 1 but is bound to the node's border width in the constructor, so the initial value
	 * is replaced at once.
	 */
	private final DoubleProperty zoom = new SimpleDoubleProperty(1);
	private final BooleanProperty invalid = new SimpleBooleanProperty(false);
	private final StringProperty backgroundStyle = new SimpleStringProperty("");
	private final StringProperty borderStyle = new SimpleStringProperty("");
	private final StringProperty fontStyle = new SimpleStringProperty("");
	private final StringProperty textStyle = new SimpleStringProperty("");
	private final StringProperty innerStyle = new SimpleStringProperty("");
	/**
	 * Holds the midpoint of this control's bounds in its parent, kept current by updateCenter.
	 */
	private final ObjectProperty<Point2D> center = new SimpleObjectProperty<>();
	private final ObservableList<ElementAction> actions;
	/**
	 * addChild appends here in call order, keeping duplicates.
	 */
	private List<Object> attachments = new ArrayList<>();
	
	public ModelElementControl(ModelNode element) {
		this.element = element;
		
		setAccessibleRole(AccessibleRole.BUTTON);
		accessibleTextProperty().bind(element.nameProperty());
		// The binder is not stored in a field; it acts through the observers it registers in its
		// own constructor.
		new TooltipBinder(this.element, this);
		// The style bindings must be created after element is assigned, because their callables
		// read it.
		this.fontStyle.bind(createFontStyleBinding());
		this.textStyle.bind(createTextStyleBinding());
		this.innerStyle.bind(createInnerStyleBinding());
		this.backgroundStyle.bind(createBackgroundStyleBinding());
		this.borderStyle.bind(createBorderStyleBinding());
		// Applying bounds now places and sizes the control at once; later node bounds changes
		// arrive through the observer below.
		syncBounds();
		this.observe(this.element.boundsProperty(), this::syncBounds);
		syncBounds();
		// The text lines come from the behaviour of the parent's editor type; a null binding
		// leaves that text property unbound.
		EditorBehavior behavior = this.element.getParent().getEditorType().behavior();
		Optional.ofNullable(behavior.primaryText(element)).ifPresent(primaryText::bind);
		Optional.ofNullable(behavior.secondaryText(element)).ifPresent(secondaryText::bind);
		Optional.ofNullable(behavior.tertiaryText(element)).ifPresent(tertiaryText::bind);
		this.actions = createActionList();
		this.zoom.bind(element.borderWidthProperty());
		// Fold visibility is only managed for nodes typed FOLD_WITH_LV or FOLD_WITH_MV, and is
		// recomputed whenever the node's links change.
		if (element.getModelType().hasCharacteristic(ModelCharacteristic.FOLD_WITH_LV) || element.getModelType().hasCharacteristic(ModelCharacteristic.FOLD_WITH_MV)) {
			observe(this.element.getLinks(), this::updateVisibility);
			updateVisibility();
		}
		// The centre is recomputed on every change to the bounds in the parent, and once now so it
		// is never left unset.
		this.observe(this.boundsInParentProperty(), this::updateCenter);
		this.updateCenter();
		ObservableBinder.bind(this, this);
	}
	
	/**
	 * Runs the main constructor first, then overrides the synced bounds with the given position
	 * and a fixed 100 by 100 size. Pick-on-bounds makes the whole rectangle respond to the mouse.
	 */
	public ModelElementControl(ModelNode element, double x, double y) {
		this(element);
		setPickOnBounds(true);
		relocate(x, y);
		setSize(100, 100);
	}
	
	// Ties visibility to the single reachable foldable node when this element folds with it.
	private void updateVisibility() {
		// Bound visible and managed properties cannot be set, so both are unbound before being
		// reset to true.
		this.visibleProperty().unbind();
		this.managedProperty().unbind();
		setVisible(true);
		setManaged(true);
		// With no reachable foldable node, or more than one, the control stays visible and
		// managed.
		this.findSingleFoldable().ifPresent(foldable -> {
			// Both counts are 0 or 1 flags meaning at least one neighbour of that kind exists.
			int lvCount = element.neighboursWith(true, ModelCharacteristic.LV).size() > 0 ? 1 : 0;
			int mvCount = element.neighboursWith(true, ModelCharacteristic.MV).size() > 0 ? 1 : 0;
			boolean hasLv = element.getModelType().hasCharacteristic(ModelCharacteristic.FOLD_WITH_LV);
			boolean hasMv = element.getModelType().hasCharacteristic(ModelCharacteristic.FOLD_WITH_MV);
			// Example: a FOLD_WITH_LV node with one LV neighbour gets bound; a node typed only
			// FOLD_WITH_LV whose neighbours are all MV stays visible.
			if ((lvCount != 0 && hasLv) || (mvCount != 0 && hasMv)) {
				// The control is shown and laid out only while the foldable's indicator is hidden,
				// so hiding also removes it from layout.
				BooleanBinding binding = foldable.indicatorVisibleProperty().not();
				this.visibleProperty().bind(binding);
				this.managedProperty().bind(binding);
			}
		});
	}

	public final DoubleProperty zoomProperty() {
		return this.zoom;
	}

	protected Skin<?> createDefaultSkin() {
		return new ElementSkin(this);
	}

	/**
	 * Recomputed when any of the five listed node properties change; the builder receives the
	 * node's font size together with an offset of -4.
	 */
	private StringBinding createFontStyleBinding() {
		return Bindings.createStringBinding(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return StyleBuilder.create()
						.fontSize(ModelElementControl.this.element.getFontSize())
						.sizeOffset(-4)
						.bold(ModelElementControl.this.element.getFontBold())
						.italic(ModelElementControl.this.element.getFontItalic())
						.color(ModelElementControl.this.element.getInnerTextColor())
						.underline(ModelElementControl.this.element.getFontUnderlined())
						.build()
						.toString();
			}					
		}, new Observable[] {
				element.fontSizeProperty(), element.fontBoldProperty(), element.fontItalicProperty(), element.fontUnderlinedProperty(), element.innerTextColorProperty()
		});
	}
	
	private StringBinding createTextStyleBinding() {
		return Bindings.createStringBinding(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return StyleBuilder.create()
						.fontSize(ModelElementControl.this.element.getFontSize())
						.color(ModelElementControl.this.element.getInnerTextColor())
						.build()
						.toString();
			}					
		}, new Observable[] {
				element.fontSizeProperty(), element.innerTextColorProperty()
		});
	}
	
	/**
	 * Only font size and inner text colour vary here; the other style values are constants.
	 */
	private StringBinding createInnerStyleBinding() {
		return Bindings.createStringBinding(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return StyleBuilder.create()
						.fontSize(ModelElementControl.this.element.getFontSize())
						.background("transparent")
						.color(ModelElementControl.this.element.getInnerTextColor())
						.outlineColor(ModelElementControl.this.element.getInnerTextColor())
						.outlineWidth(2)
						.opacity(0.8)
						.zIndex(1)
						.clip(true)
						.build()
						.toString();
			}					
		}, new Observable[] {
				element.fontSizeProperty(), element.innerTextColorProperty()
		});
	}
	
	/**
	 * Both fill and border use the border colour. The width is truncated to an int and clamped at
	 * 0, so 2.7 gives 2 and -3 gives 0.
	 */
	private StringBinding createBorderStyleBinding() {
		return Bindings.createStringBinding(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return StyleBuilder.create()
						.backgroundColor(ModelElementControl.this.element.getBorderColor())
						.borderColor(ModelElementControl.this.element.getBorderColor())
						.borderWidth(Math.max(0, ModelElementControl.this.element.getBorderWidth().intValue()))
						.build()
						.toString();
			}					
		}, new Observable[] {
				element.borderColorProperty(), element.borderWidthProperty()
		});
	}
	
	/**
	 * Precedence: a hidden node gets the invalid-element colour for fill and border. Otherwise an
	 * invalid flag, or selection of any type but POSTIT, fades the fill. The name property is
	 * listed, so a rename also recomputes this style.
	 */
	private StringBinding createBackgroundStyleBinding() {
		return Bindings.createStringBinding(new Callable<String>() {

			@Override
			public String call() throws Exception {
				StyleBuilder.Notification builder = StyleBuilder.create()
						.backgroundColor(ModelElementControl.this.element.getBackgroundColor())
						.borderColor(ModelElementControl.this.element.getBorderColor())
						.borderWidth(Math.max(0, ModelElementControl.this.element.getBorderWidth().intValue()));
				PathColorScheme themeType = ModelElementControl.this.element.getParent().getThemeType();
				if (!ModelElementControl.this.element.isVisible()) {
					builder.backgroundColor(StyleColorRole.INVALID_ELEMENT_COLOR.toCssProperty(themeType));
					builder.borderColor(StyleColorRole.INVALID_ELEMENT_COLOR.toCssProperty(themeType));
				} else if (ModelElementControl.this.invalid.get() || (ModelElementControl.this.selected.get() && ModelElementControl.this.element.getModelType() != ModelElementType.POSTIT)) {
					builder.backgroundColor(StyleBuilder.fadedColor(ModelElementControl.this.element.getBackgroundColor()));
				}
				return builder.build()
						.toString();
			}					
		}, new Observable[] {
				selected, invalid,
				element.nameProperty(), element.backgroundColorProperty(),
				element.borderColorProperty(), element.borderWidthProperty(),
				element.visibleProperty()
		});
	}
	
	/**
	 * The list is cleared and refilled on each scale type or label style change. Null results are
	 * skipped, so it holds zero to two actions, scale first.
	 */
	private ObservableList<ElementAction> createActionList() {
		ObservableList<ElementAction> list = FXCollections.observableArrayList();
		Runnable runnable = () -> {
			list.clear();
			Optional.ofNullable(ElementAction.forScaleType(element.getScaleType())).ifPresent(list::add);
			Optional.ofNullable(ElementAction.forLabelStyle(element.getLabelStyle())).ifPresent(list::add);
		};
		observe(element.scaleTypeProperty(), runnable);
		observe(element.labelStyleProperty(), runnable);
		runnable.run();
		return list;
	}

	public ObservableList<ElementAction> getActions() {
		return actions;
	}
	
	/**
	 * Depth-first walk that records foldable nodes without going past them. The visited set stops
	 * cycles and repeat visits.
	 */
	private void collectFoldable(ModelNode node, Set<ModelNode> foldables, Set<ModelNode> visited) {
		if (visited.contains(node)) {
			return;
		}
		visited.add(node);
		if (node.getModelType().hasCharacteristic(ModelCharacteristic.FOLDABLE)) {
			foldables.add(node);
		} else {
			for (ModelNode child : node.neighbourList(true)) {
				collectFoldable(child, foldables, visited);
			}
		}
	}
	
	/**
	 * Present only when exactly one foldable is found; the starting node counts if it is itself
	 * foldable.
	 */
	private Optional<ModelNode> findSingleFoldable() {
		Set<ModelNode> foldables = new HashSet<>();
		collectFoldable(getElement(), foldables, new HashSet<>());
		return foldables.size() == 1 ? Optional.of(foldables.iterator().next()) : Optional.empty();
	}



	public Point2D getCenter() {
		return center.get();
	}
	
	public ObjectProperty<Point2D> centerProperty() {
		return center;
	}

	public EditorContext getHandler() {
		return handler;
	}

	public ModelNode getElement() {
		return element;
	}

	public ModelNode getBoundElement() {
		return element;
	}

	public ReadOnlyBooleanProperty selectedProperty() {
		return selected;
	}

	public final StringProperty fontStyleProperty() {
		return this.fontStyle;
	}

	public final StringProperty textStyleProperty() {
		return this.textStyle;
	}

	public StringProperty innerStyleProperty() {
		return innerStyle;
	}

	/**
	 * A NullPointerException raised while setting the centre is reported with a description of the
	 * parent rather than passed on to the caller.
	 */
	private void updateCenter() {
		Bounds bounds = getBoundsInParent();
		double x = bounds.getCenterX();
		double y = bounds.getCenterY();
		Point2D newCenter = new Point2D(x, y);
		try {
			center.set(newCenter);
		} catch (NullPointerException e) {
			ErrorReporter.report("CENTER_NPE_1", e, "Logged from code really", ElementDescriber.create().forParent(getElement().getParent()));
		}
	}

	/**
	 * Moves the control to the node's coordinates and then fixes its size to the node's width and
	 * height.
	 */
	private void syncBounds() {
		relocate(element.getX(), element.getY());
		setSize(element.getWidth(), element.getHeight());
	}

	@Override
	public void setOwner(EditorContext handler) {
		this.handler = handler;
	}

	public void setInvalid(boolean invalid) {
		this.invalid.set(invalid);
	}
	
	@Override
	public void setSelected(boolean selected) {
		this.selected.set(selected);
	}

	/**
	 * Setting min and max to the same values pins the size so a parent layout cannot stretch or
	 * shrink it.
	 */
	@Override
	public void setSize(double width, double height) {
		this.minWidthProperty().set(width);
		this.minHeightProperty().set(height);
		this.maxWidthProperty().set(width);
		this.maxHeightProperty().set(height);
	}

	public final StringProperty borderStyleProperty() {
		return this.borderStyle;
	}

	public final StringProperty backgroundStyleProperty() {
		return this.backgroundStyle;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	public StringProperty primaryTextProperty() {
		return primaryText;
	}
	
	public StringProperty secondaryTextProperty() {
		return secondaryText;
	}
	
	public StringProperty tertiaryTextProperty() {
		return tertiaryText;
	}
	
	@Override
	public void addChild(Object attachment) {
		attachments.add(attachment);
	}

	@Override
	public ModelNode getModelElement() {
		return getElement();
	}


	/**
	 * Rebuilds the control's tooltip from the node's labels and label offsets, with problems
	 * taking precedence over results.
	 */
	private static final class TooltipBinder {

		private static class ResultsTooltip extends Tooltip {
			
			/**
			 * Each result becomes one grid row: the translated label in column 0 and the formatted
			 * value, right-aligned, in column 1.
			 */
			ResultsTooltip(List<ModelElement.LabelOffset> results) {
				super();
				// A delay of 0.5 ms shows the tooltip almost at once, and an indefinite duration
				// keeps it up until the mouse leaves.
				setShowDelay(Duration.millis(0.5));
				setShowDuration(Duration.INDEFINITE);
				VBox box = new VBox();
				box.setFillWidth(true);
				setGraphic(box);
				Label heading = new Label(Translation.PathModelEditor_results.translation());
				heading.setGraphicTextGap(10);
				heading.setContentDisplay(ContentDisplay.RIGHT);
				heading.getStyleClass().addAll("text-bold", "accent");
				box.getChildren().add(heading);
				GridPane valueGroup = new GridPane();
				valueGroup.setHgap(10);
				valueGroup.setVgap(3);
				for (int i = 0; i < results.size(); i++) {
					valueGroup.add(new Label(results.get(i).getLabel().translation()), 0, i);
					Label value = new Label(NumberFormats.format(results.get(i).getValue()));
					valueGroup.add(value, 1, i);
					GridPane.setHalignment(value, HPos.RIGHT);
				}
				box.getChildren().add(valueGroup);
			}
			
		}
		
		private static class ProblemsTooltip extends Tooltip {
			
			ProblemsTooltip(List<LocalizedMessage> problems) {
				super();
				setShowDelay(Duration.millis(0.5));
				setShowDuration(Duration.INDEFINITE);
				VBox box = new VBox();
				box.setFillWidth(true);
				setGraphic(box);
				Label heading = new Label(Translation.PathModelEditor_problems.translation());
				heading.setGraphicTextGap(10);
				heading.setContentDisplay(ContentDisplay.RIGHT);
				heading.getStyleClass().addAll("text-bold", "danger");
				box.getChildren().add(heading);
				// Each translated problem gets its own Text, wrapped at 150 so long messages stack
				// vertically.
				problems.stream()
						.map(LocalizedMessage::translation)
						.forEach(problem -> {
					Text problemText = new Text(problem);
					problemText.setWrappingWidth(150);
					box.getChildren().add(problemText);
				});
				
			}
			
		}
		
		private ModelElement element;
		private Control control;
		
		/**
		 * Visibility is observed too, so a visibility change rebuilds the tooltip even though
		 * updateTooltip does not read it.
		 */
		private TooltipBinder(ModelElement element, ModelElementControl control) {
			this.element = element;
			this.control = control;
			control.observe(element.visibleProperty(), this::updateTooltip);
			control.observe(element.getLabels(), this::updateTooltip);
			control.observe(element.getLabelOffsets(), this::updateTooltip);
			updateTooltip();
		}

		/**
		 * A new tooltip instance is created on every call. Setting null removes the tooltip when
		 * there are neither labels nor offsets.
		 */
		private void updateTooltip() {
			if (!element.getLabels().isEmpty()) {
				control.setTooltip(new ProblemsTooltip(element.getLabels()));
			} else if (!element.getLabelOffsets().isEmpty()) {
				control.setTooltip(new ResultsTooltip(element.getLabelOffsets()));
			} else {
				control.setTooltip(null);
			}
		}
		
	}
	
}
