/*
 * A JavaFX control that shows a text box tied to a connection's view and keeps its text, styles,
 * size and position in step with the label node and the connection model through bindings and
 * listeners. The text is the label node's own text when it is not blank, and otherwise a value
 * derived from the connection's top or bottom value. Changes to the label node's x and y are
 * copied into posX and posY, and every change to the anchor, offset, text or font re-measures and
 * re-places the box. Selecting the label also highlights the owning view.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Point2D;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;

public class ElementLabel extends Control implements ElementNode<LabelNode>, ElementSelectable {
    private LabelNode labelNode;

    private ZentitleProvider elementView;

    private final BooleanProperty selected = new SimpleBooleanProperty();

    private final StringProperty boxStyle = new SimpleStringProperty("");

    private final StringProperty fontStyle = new SimpleStringProperty("");

    private final StringProperty valueText = new SimpleStringProperty(null);

    private final DoubleProperty posX = new SimpleDoubleProperty(0);

    private final DoubleProperty posY = new SimpleDoubleProperty(0);

    private final ObjectProperty<Point2D> centerPoint = new SimpleObjectProperty<>();

    /**
     * Holds the objects handed to addChild, in the order they were added.
     */
    private List<Object> children = new ArrayList<>();

    public ElementLabel(LabelNode labelNode, ZentitleProvider elementView) {
        this.labelNode = labelNode;
        this.elementView = elementView;
        this.setPickOnBounds(true);
        this.setManaged(true);
        this.setMouseTransparent(false);
        // This binding replaces the plain true set just above, so the box only catches mouse
        // events over its bounds while it has text.
        this.pickOnBoundsProperty().bind(valueTextProperty().isNotEmpty());
        this.boxStyle.bind(createBoxStyleBinding());
        this.fontStyle.bind(createFontStyleBinding());

        Connection modelVariable = elementView.getConnectionModel();
        ModelDocument document = modelVariable.getParent();

        // Explicit label text wins; otherwise show the constraint or start value of the variable
        StringExpression expression = Bindings.createStringBinding(() -> {
            String text = labelNode.getText();
            if (StringUtils.isNotBlank(text)) {
                return text;
            } else if (document.isModified()) {
                return null;
            } else if (modelVariable.getModelType().hasCharacteristic(ModelCharacteristic.USES_CONSTRAINTS)
                    && !modelVariable.getTopConnection().isEmpty()) {
                // For example, a top connection that formats as "5" gives the text "=5". This case
                // is checked first, so it wins over the start value when both apply.
                return String.format("=%s", modelVariable.getTopConnection().format());
            } else if (modelVariable.getModelType().hasCharacteristic(ModelCharacteristic.USES_START_VALUES)
                    && !modelVariable.getBottomConnection().isEmpty()) {
                return String.format("~%s", modelVariable.getBottomConnection().format());
            } else {
                return null;
            }
        }, modelVariable.topConnectionProperty(), modelVariable.bottomConnectionProperty(), labelNode.textProperty(), document.modifiedProperty());
        this.valueText.bind(expression);
        // isNotEmpty treats a null string as empty, so each branch that returns null also hides
        // the label.
        this.visibleProperty().bind(elementView.visibleProperty().and(expression.isNotEmpty()));

        observe(elementView.getRenderer().centerPointProperty(), this::updateLayout);
        observe(posX, this::updateLayout);
        observe(posY, this::updateLayout);
        observe(valueText, this::updateLayout);
        observe(fontStyle, this::updateLayout);
        // Model offsets go through posX and posY, whose own listeners then run updateLayout.
        observe(labelNode.xProperty(), this::syncLayout);
        observe(labelNode.yProperty(), this::syncLayout);

        ObservableBinder.bind(this, this);
        // This is called directly because setting a property to the value it already holds fires
        // no change, so the listeners alone might never lay out the label the first time.
        syncLayout();
        updateLayout();
    }

    @Override
	public int getDefaultHeight() {
		// Always returns the fixed height 120, whatever the text or font.
		return 120;
	}

	private void syncLayout() {
        setPosX(labelNode.getX());
        setPosY(labelNode.getY());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ElementLabelSkin(this);
    }

    private StringBinding createFontStyleBinding() {
        return Bindings.createStringBinding(new Callable<String>(){

            @Override
            public String call() throws Exception {
                return buildValue();
            }

            private String buildValue() throws Exception {
                return StyleBuilder.create()
                        .fontSize(labelNode.getFontSize())
                        .bold(labelNode.getFontBold())
                        .italic(labelNode.getFontItalic())
                        .textColor(labelNode.getInnerTextColor())
                        .underline(labelNode.getFontUnderlined())
                        .build().toString();
            }
        }, labelNode.fontSizeProperty(), labelNode.fontBoldProperty(), labelNode.fontItalicProperty(),
                labelNode.fontUnderlinedProperty(), labelNode.innerTextColorProperty());
    }

    private StringBinding createBoxStyleBinding() {
        return Bindings.createStringBinding(new Callable<String>(){

            @Override
            public String call() throws Exception {
                return buildValue();
            }

            private String buildValue() throws Exception {
                StyleBuilder builder = StyleBuilder.create()
                        .borderWidth(Math.max(0, labelNode.getBorderWidth().intValue()))
                        .backgroundColor(labelNode.getBackgroundColor())
                        .borderColor(labelNode.getBorderColor())
                        .build();
                // selected is one of the binding's dependencies, so selecting or deselecting the
                // label rebuilds the box style with or without the outline.
                if (selected.get()) {
                    builder.appendStyle(builder.selectionOutline());
                }
                return builder.toString();
            }
        }, labelNode.backgroundColorProperty(), labelNode.borderColorProperty(), labelNode.borderWidthProperty(),
                labelNode.visibleProperty(), selected);
    }

    public ZentitleProvider getElementView() {
        return elementView;
    }

    public LabelNode getModelElement() {
        return labelNode;
    }

    public final double getPosX() {
        return posXProperty().get();
    }

    public final double getPosY() {
        return posYProperty().get();
    }

    public final String getValueText() {
        return valueTextProperty().get();
    }

    public StringProperty fontStyleProperty() {
        return this.fontStyle;
    }

    public final DoubleProperty posXProperty() {
        return posX;
    }

    public final DoubleProperty posYProperty() {
        return posY;
    }

    private void updateLayout() {
        // The anchor offset by posX and posY becomes the box's centre. With anchor (100,50),
        // offset (10,-20) and a text size of (40,16), the box is placed at (90,22) and the centre
        // is (110,30).
        Point2D textSize = TextMetrics.measure(valueText.get(), fontStyle.get());
        Point2D anchor = elementView.getRenderer().centerPointProperty().get();
        Point2D offset = new Point2D(posX.get(), posY.get());
        Point2D position = anchor.add(offset).subtract(textSize.multiply(0.5));
        relocate(position.getX(), position.getY());
        setSize(textSize.getX(), textSize.getY());
        Point2D newCenter = anchor.add(offset);
        this.centerPoint.set(newCenter);
    }

    public Point2D getCenterPoint() {
        return centerPoint.get();
    }

    @Override
    public void setSelected(boolean selected) {
        // The view is unhighlighted only when the label goes from selected to unselected, and it
        // is highlighted on every call that passes true.
        if (this.selected.get() && !selected) {
            this.elementView.setHighlighted(false);
        }
        this.selected.set(selected);
        if (selected) {
            this.elementView.setHighlighted(true);
        }
    }

    public final void setPosX(double value) {
        posXProperty().set(value);
    }

    public final void setPosY(double value) {
        posYProperty().set(value);
    }

    @Override
    public void setSize(double width, double height) {
        // Setting the minimum and maximum to the same size pins the control to the measured text
        // size, so a parent layout cannot stretch or shrink it.
        setMinSize(width, height);
        setMaxSize(width, height);
        resize(width, height);
    }

    public final void setValueText(String value) {
        valueTextProperty().set(value);
    }

    public StringProperty boxStyleProperty() {
        return this.boxStyle;
    }

    @Override
    public boolean isMovable() {
        // Labels report themselves as not movable. Their position comes from the label node's x
        // and y instead.
        return false;
    }

    public final StringProperty valueTextProperty() {
        return valueText;
    }

	@Override
	public void addChild(Object child) {
		children.add(child);
		
	}

	/**
	 * Returns the same label node as getModelElement, but typed as a ModelElement.
	 */
	public ModelElement getElementHandle() {
		return this.getModelElement();
	}
}
