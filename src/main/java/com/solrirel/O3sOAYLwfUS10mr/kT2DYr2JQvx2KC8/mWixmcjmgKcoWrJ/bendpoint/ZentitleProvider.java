/*
 * Shows one model connection as a JavaFX control whose look comes from bindings on the connection
 * and its two endpoint locators. The constructor binds the accessible text, two CSS style strings
 * and the two end decorations, then creates an ElementHost from the locators. The marker and
 * handle painters are built on that host, so the host must exist first. Visibility follows both
 * endpoints, and fading follows endpoint focus only for model types with the faded characteristic.
 * The highlighted and faded flags are state shared by both style bindings, and the tooltip lists
 * label messages only while the connection is not visible.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.StyleColorRole;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * JavaFX control representing a connection between two model nodes.
 */
public class ZentitleProvider extends Control
		implements ModelContext, ElementSelectable {

	private Connection connection;
	private ElementHost renderer;
	/**
	 * Set through setHighlighted; when true, both style bindings switch to the connection's own
	 * colour, and the line style also widens the stroke.
	 */
	private BooleanProperty highlighted = new SimpleBooleanProperty(false);
	/**
	 * Bound only for FADED_CONNECTION model types, otherwise stays false; when true, both style
	 * strings get opacity 0.15.
	 */
	private BooleanProperty faded = new SimpleBooleanProperty(false);
	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private StringProperty style = new SimpleStringProperty();
	private StringProperty lineStyle = new SimpleStringProperty();
	private ObjectProperty<ConnectionDecorationType> sourceDecoration = new SimpleObjectProperty<>();
	private ObjectProperty<ConnectionDecorationType> targetDecoration = new SimpleObjectProperty<>();
	private EditorContext owner;

	private EdgeMarkerLabel arrowPainter;
	private EdgeElement handlePainter;
	/**
	 * Collects every object passed to addChild, in call order.
	 */
	private List<Object> items = new ArrayList<>();

	public ZentitleProvider(Connection connection,
			NodeLocator sourceLocator, NodeLocator targetLocator) {
		// Hit tests use the painted shape rather than the bounding box, so empty space inside the
		// box of a diagonal connection does not catch clicks.
		setPickOnBounds(false);
		this.connection = connection;
		setAccessibleRole(AccessibleRole.BUTTON);
		// Recomputed when either endpoint is renamed, so the spoken description keeps both current
		// names.
		accessibleTextProperty().bind(
				Bindings.createStringBinding(
						() -> Translation.PathModelEditor_connection_between
								.withParameters(
										connection.getSource().getName(),
										connection.getTarget().getName())
								.translation(),
						connection.getSource().nameProperty(),
						connection.getTarget().nameProperty()));
		updateTooltip();

		style.bind((createStyleBinding()));
		lineStyle.bind((createLineStyleBinding()));
		sourceDecoration.bind(createDecorationBinding(connection::getSourceDecoration));
		targetDecoration.bind(createDecorationBinding(connection::getTargetDecoration));

		this.renderer = new ElementHost(this, sourceLocator, targetLocator);

		// The tooltip is rebuilt rather than bound, so it must be refreshed whenever the
		// visibility flag or the label list changes.
		observe(connection.visibleProperty(), this::updateTooltip);
		observe(connection.getLabels(), this::updateTooltip);
		updateTooltip();
		// The connection shows only while both endpoints are visible.
		BooleanBinding binding = sourceLocator.getVisibleBinding()
				.and(targetLocator.getVisibleBinding());
		visibleProperty().bind(binding);
		// Fades unless an endpoint has focus. For example, a focused source makes the or-binding
		// true, so not() gives false and the connection stays unfaded.
		if (connection.getModelType().hasCharacteristic(
				ModelCharacteristic.FADED_CONNECTION)) {
			faded.bind(sourceLocator.getFocusBinding()
					.or(targetLocator.getFocusBinding()).not());
		}
		// Both painters take the renderer, so they are created after it.
		arrowPainter = new EdgeMarkerLabel(renderer);
		handlePainter = new EdgeElement(renderer);
		ObservableBinder.bind(this, this);
	}

	/**
	 * Replaces the tooltip with a new one when the connection is not visible and has labels. The
	 * tooltip joins the translated label messages with CRLF, appears after half a millisecond and
	 * stays for as long as it is shown. In every other case the tooltip is removed.
	 */
	private void updateTooltip() {
		if (!connection.isVisible() && !connection.getLabels().isEmpty()) {
			if (!connection.getLabels().isEmpty()) {
				String tip = connection.getLabels().stream()
						.map(LocalizedMessage::translation)
						.collect(Collectors.joining("\r\n"));
				Tooltip tt = new Tooltip(tip);
				tt.setShowDelay(Duration.millis(0.5));
				tt.setShowDuration(Duration.INDEFINITE);
				tt.getStyleClass().add("validation-error-tooltip");
				setTooltip(tt);
			}
		} else {
			setTooltip(null);
		}
	}

	public StringProperty decorationStyleProperty() {
		return style;
	}

	public ObjectProperty<ConnectionDecorationType> sourceDecorationProperty() {
		return sourceDecoration;
	}

	public ObjectProperty<ConnectionDecorationType> targetDecorationProperty() {
		return targetDecoration;
	}

	/**
	 * Fill and stroke share one colour, chosen in this order: highlighted gives the border colour
	 * as CSS, a connection that is not visible gives the theme's invalid-element colour, and
	 * otherwise the border colour is used. Fading adds opacity 0.15. The theme is read on every
	 * evaluation, so connection.getParent() must be non-null by then.
	 */
	private StringBinding createStyleBinding() {
		return Bindings
				.createStringBinding(
						(Callable<String>) () -> {
							StyleBuilder.Notification stylesBuilder = StyleBuilder
									.create()
									.fillColor(connection.getBorderColor())
									.strokeWidth(1).strokeColor(
											connection.getBorderColor());

							PathColorScheme scheme = connection.getParent()
									.getThemeType();
							if (highlighted.get()) {
								String newColor = StyleBuilder
										.toCssColor(connection.getBorderColor());
								stylesBuilder.strokeColor(newColor);
								stylesBuilder.fillColor(newColor);
							} else if (!connection.isVisible()) {
								stylesBuilder.strokeColor(
										StyleColorRole.INVALID_ELEMENT_COLOR
												.toCssProperty(scheme));
								stylesBuilder.fillColor(
										StyleColorRole.INVALID_ELEMENT_COLOR
												.toCssProperty(scheme));
							} else {
								stylesBuilder.strokeColor(
										connection.getBorderColor());
								stylesBuilder.fillColor(
										connection.getBorderColor());
							}
							if (faded.get()) {
								stylesBuilder.opacity(0.15);
							}
							return stylesBuilder.build().toString();
						}, highlighted, faded, connection.visibleProperty(),
						connection.borderWidthProperty(),
						connection.borderColorProperty(),
						connection.selectedProperty());
	}

	/**
	 * Returns NONE when the editor type has decorations and the connection joins an MV node to an
	 * LV node whose countLinked(true, MV) is at most 1. Otherwise it returns the stored decoration
	 * from fallback. For example, with source MV and target LV: one linked MV node gives NONE, two
	 * give the fallback.
	 */
	private ObjectBinding<ConnectionDecorationType> createDecorationBinding(Supplier<ConnectionDecorationType> fallback) {
		return Bindings.createObjectBinding(
				(Callable<ConnectionDecorationType>) () -> {
            		if (connection.getParent() != null
            				&& connection.getParent()
            				.getEditorType()
            				.behavior().hasDecorations()) {
            			ModelNode src = connection.getSource();
            			ModelNode tgt = connection.getTarget();
            			boolean srcMV = src.getModelType().hasCharacteristic(
            					ModelCharacteristic.MV);
            			boolean srcLV = src.getModelType().hasCharacteristic(
            					ModelCharacteristic.LV);
            			boolean tgtMV = tgt.getModelType().hasCharacteristic(
            					ModelCharacteristic.MV);
            			boolean tgtLV = tgt.getModelType().hasCharacteristic(
            					ModelCharacteristic.LV);
            			// A pair that matches both directions only takes this first branch.
            			if (srcMV && tgtLV) {
            				long linksMV = tgt.countLinked(true,
            						ModelCharacteristic.MV);
            				if (linksMV <= 1) {
            					return ConnectionDecorationType.NONE;
            				}
            			} else if (tgtMV && srcLV) {
            				long linksMV = src.countLinked(true,
            						ModelCharacteristic.MV);
            				if (linksMV <= 1) {
            					return ConnectionDecorationType.NONE;
            				}
            			}
            		}
            		return fallback.get();
            	}, connection.getSource().getLinks(), connection.getTarget().getLinks(), connection.getSourceProperty(), connection.getTargetProperty());
	}
	
	protected Skin<?> createDefaultSkin() {
		return new IndexKey(this);
	}

	/**
	 * The base width is the largest of 1, the minimum width and the border width, so a minimum of
	 * 2 with a border of 1 gives 2. Marked beats highlighted, which beats not visible, which beats
	 * the normal colour. The marked and highlighted widths use the border width plus 1 or 2 and
	 * ignore the minimum width.
	 */
	private StringBinding createLineStyleBinding() {
		return Bindings
				.createStringBinding(
						(Callable<String>) () -> {
							StyleBuilder.Notification stylesBuilder = StyleBuilder
									.create()
									.strokeWidth(
											Math.max(1, Math.max(connection
													.getMinimumWidth().intValue(),
													connection.getBorderWidth()
															.intValue())));

							PathColorScheme scheme = connection.getParent()
									.getThemeType();
							// The dash gap grows with the border but never drops below 5: a border
							// of 1 gives 5, and a border of 3 gives 9.
							int dashMargin = Math.max(5,
									3 * Math.max(1, connection.getBorderWidth()
											.intValue()));
							// A dotted line uses 1-pixel dots and a dashed line uses 6-pixel
							// dashes, both with the same gap; any other style keeps a solid
							// stroke.
							if (connection.getLineStyle() == LineStyle.DOT) {
								stylesBuilder.dashArray(new Integer[] { 1,
										dashMargin, 1, dashMargin });
							} else if (connection.getLineStyle() == LineStyle.DASHED) {
								stylesBuilder
										.dashArray(new Integer[] { 6,
												dashMargin, 6, dashMargin });
							}
							if (connection.isMarked()) {
								stylesBuilder
										.fillColor(StyleColorRole.EDGE_MARKER_BACKGROUND_COLOR
												.toCssProperty(scheme));
								stylesBuilder.strokeWidth(connection
										.getBorderWidth().intValue() + 1);
							} else if (highlighted.get()) {
								stylesBuilder.strokeWidth(connection
										.getBorderWidth().intValue() + 2);
								stylesBuilder.fillColor(StyleBuilder
										.toCssColor(connection.getBorderColor()));
							} else if (!connection.isVisible()) {
								stylesBuilder
										.fillColor(StyleColorRole.INVALID_ELEMENT_COLOR
												.toCssProperty(scheme));
							} else {
								stylesBuilder.fillColor(connection
										.getBorderColor());
							}
							if (faded.get()) {
								stylesBuilder.opacity(0.15);
							}
							return stylesBuilder.build().toString();
						}, highlighted, faded, connection.visibleProperty(),
						connection.borderWidthProperty(),
						connection.lineStyleProperty(), connection
								.borderColorProperty(), connection
								.getMarkerProperty(),
						connection.selectedProperty(), connection.resultWidthProperty());
	}

	public StringProperty lineStyleProperty() {
		return lineStyle;
	}

	public Connection getConnection() {
		return connection;
	}

	public ElementHost getRenderer() {
		return renderer;
	}

	public EditorContext getOwner() {
		return owner;
	}

	/**
	 * Returns the same object as getConnection, and getModelElement delegates here.
	 */
	public Connection getConnectionModel() {
		return connection;
	}

	public BooleanProperty highlightedProperty() {
		return highlighted;
	}

	public boolean isSelected() {
		return selected.get();
	}

	public BooleanProperty selectedProperty() {
		return selected;
	}

	/**
	 * Until this is called, getOwner returns null.
	 */
	@Override
	public void setOwner(EditorContext owner) {
		this.owner = owner;
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		this.highlighted.set(highlighted);
	}

	/**
	 * A plain flag: the style bindings depend on the connection's own selected property, not on
	 * this one.
	 */
	public void setSelected(boolean selected) {
		this.selected.set(selected);
	}

	@Override
	public void addChild(Object item) {
		items.add(item);
	}

	public EdgeMarkerLabel getArrowPainter() {
		return arrowPainter;
	}

	public EdgeElement getHandlePainter() {
		return handlePainter;
	}

    @Override
    public ModelElement getModelElement() {
        return getConnectionModel();
    }

}
