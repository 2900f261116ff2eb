/*
 * Models a reversible change to one property of a model object. Each instance holds a target, a
 * value to apply and a getter and setter pair given as method references. Activation reads and
 * stores the current value through the getter, then writes the new value through the setter; undo
 * writes the stored value back. The static factories fix the getter and setter for particular
 * properties of StyledElement, ModelNode and Connection. Two factories bundle a pair of bindings
 * into a ChangeSet so that both coordinates are reset together.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.Bounds2;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType.ShapeType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.RoutingStyle;
import com.solrirel.api.settings.ScaleType;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * X is the type of the object being changed and T the type of the property. Each binding is a
 * ToggleAction for exactly one assignment, so several property changes are made reversible by
 * adding their bindings to a ChangeSet.
 */
public class PropertyBinding<X, T> extends ToggleAction {

    /**
     * Nothing is written here; the color is only applied when the returned binding is activated.
     */
    public static final PropertyBinding<StyledElement, String> bindBackgroundColor(StyledElement element, String newValue) {
        return new PropertyBinding<StyledElement, String>(
                element,
                newValue,
                StyledElement::getBackgroundColor,
                StyledElement::setBackgroundColor
        );
    }

    /**
     * Uses the same getter and setter as bindBackgroundColor, so for the same element and value
     * both factories build bindings that behave identically.
     */
    public static final PropertyBinding<StyledElement, String> bindThemeBackgroundColor(StyledElement element, String newValue) {
        return new PropertyBinding<StyledElement, String>(
                element,
                newValue,
                StyledElement::getBackgroundColor,
                StyledElement::setBackgroundColor
        );
    }

    public static final PropertyBinding<StyledElement, String> bindBorderColor(StyledElement element, String newValue) {
        return new PropertyBinding<StyledElement, String>(
                element,
                newValue,
                StyledElement::getBorderColor,
                StyledElement::setBorderColor
        );
    }

    /**
     * The int argument is autoboxed to Integer, and the getter's result is boxed the same way when
     * it is stored for undo.
     */
    public static final PropertyBinding<StyledElement, Integer> bindBorderWidth(StyledElement element, int newValue) {
        return new PropertyBinding<StyledElement, Integer>(
                element,
                newValue,
                StyledElement::getBorderWidth,
                StyledElement::setBorderWidth
        );
    }

    /**
     * Binds the node's bounds; the given Bounds2 reference is what setBounds receives on
     * activation.
     */
    public static final PropertyBinding<ModelNode, Bounds2> bindElementValue(ModelNode element, Bounds2 newValue) {
        return new PropertyBinding<ModelNode, Bounds2>(
                element,
                newValue,
                ModelNode::getBounds,
                ModelNode::setBounds
        );
    }
    /**
     * Binds the node's name, read with getName and written with setName.
     */
    public static final PropertyBinding<ModelNode, String> bindElementText(ModelNode element, String value) {
        return new PropertyBinding<ModelNode, String>(
                element,
                value,
                ModelNode::getName,
                ModelNode::setName
        );
    }
    /**
     * Binds the node's caption rather than its name.
     */
    public static final PropertyBinding<ModelNode, String> bindElementLabel(ModelNode element, String value) {
        return new PropertyBinding<ModelNode, String>(
                element,
                value,
                ModelNode::getCaption,
                ModelNode::setCaption
        );
    }

    /**
     * Binds the connector's top connection setting.
     */
    public static final PropertyBinding<Connection, ConfigValue> bindConnectorLink(Connection connector, ConfigValue value) {
        return new PropertyBinding<Connection, ConfigValue>(
                connector,
                value,
                Connection::getTopConnection,
                Connection::setTopConnection
        );
    }

    /**
     * Binds the connector's bottom connection setting, the counterpart of bindConnectorLink.
     */
    public static final PropertyBinding<Connection, ConfigValue> bindConnectorAnchor(Connection connector, ConfigValue value) {
        return new PropertyBinding<Connection, ConfigValue>(
                connector,
                value,
                Connection::getBottomConnection,
                Connection::setBottomConnection
        );
    }

    /**
     * Binds the connector's generic indicator approach.
     */
    public static final PropertyBinding<Connection, IndicatorApproach> bindIndicatorApproach(Connection connector, IndicatorApproach value) {
        return new PropertyBinding<Connection, IndicatorApproach>(
                connector,
                value,
                Connection::getGenericIndicatorApproach,
                Connection::setGenericIndicatorApproach
        );
    }

    /**
     * Binds whether the node's indicator is visible; the Boolean argument may be null and is
     * passed to the setter unchanged.
     */
    public static final PropertyBinding<ModelNode, Boolean> bindElementFlag(ModelNode element, Boolean value) {
        return new PropertyBinding<ModelNode, Boolean>(
                element,
                value,
                ModelNode::getIndicatorVisible,
                ModelNode::setIndicatorVisible
        );
    }

    /**
     * The primitive boolean is boxed, so the stored previous value and the new value share the
     * Boolean type.
     */
    public static final PropertyBinding<StyledElement, Boolean> bindFontBold(StyledElement element, boolean value) {
        return new PropertyBinding<StyledElement, Boolean>(
                element,
                value,
                StyledElement::getFontBold,
                StyledElement::setFontBold
        );
    }

    public static final PropertyBinding<StyledElement, Boolean> bindFontItalic(StyledElement element, boolean value) {
        return new PropertyBinding<StyledElement, Boolean>(
                element,
                value,
                StyledElement::getFontItalic,
                StyledElement::setFontItalic
        );
    }

    /**
     * Binds the node's scale type.
     */
    public static final PropertyBinding<ModelNode, ScaleType> bindScaleType(ModelNode element, ScaleType value) {
        return new PropertyBinding<>(
                element,
                value,
                ModelNode::getScaleType,
                ModelNode::setScaleType
        );
    }

    /**
     * Binds the font size, boxed from int like bindBorderWidth.
     */
    public static final PropertyBinding<StyledElement, Integer> bindFontSize(StyledElement element, int value) {
        return new PropertyBinding<StyledElement, Integer>(
                element,
                value,
                StyledElement::getFontSize,
                StyledElement::setFontSize
        );
    }

    /**
     * Binds the node's style name, not the name that bindElementText binds.
     */
    public static final PropertyBinding<ModelNode, String> bindElementName(ModelNode element, String value) {
        return new PropertyBinding<>(
                element,
                value,
                ModelNode::getStyleName,
                ModelNode::setStyleName
        );
    }

    /**
     * Binds where the node's indicator is aligned.
     */
    public static final PropertyBinding<ModelNode, AlignmentPosition> bindIndicatorAlignment(ModelNode element, AlignmentPosition value) {
        return new PropertyBinding<ModelNode, AlignmentPosition>(
                element,
                value,
                ModelNode::getIndicatorAlignment,
                ModelNode::setIndicatorAlignment
        );
    }

    /**
     * Binds the order in which the node's indicators are sorted.
     */
    public static final PropertyBinding<ModelNode, IndicatorSortOrder> bindIndicatorSortOrder(ModelNode element, IndicatorSortOrder value) {
        return new PropertyBinding<ModelNode, IndicatorSortOrder>(
                element,
                value,
                ModelNode::getIndicatorSortOrder,
                ModelNode::setIndicatorSortOrder
        );
    }

    /**
     * Binds the color of text inside the element.
     */
    public static final PropertyBinding<StyledElement, String> bindInnerTextColor(StyledElement element, String newValue) {
        return new PropertyBinding<StyledElement, String>(
                element,
                newValue,
                StyledElement::getInnerTextColor,
                StyledElement::setInnerTextColor
        );
    }

    /**
     * Binds the connector's line style.
     */
    public static final PropertyBinding<Connection, LineStyle> bindLineStyle(Connection connector, LineStyle value) {
        return new PropertyBinding<Connection, LineStyle>(
                connector,
                value,
                Connection::getLineStyle,
                Connection::setLineStyle
        );
    }

    /**
     * Takes a boxed Integer, so a null margin reaches setMargin as is.
     */
    public static final PropertyBinding<ModelNode, Integer> bindMargin(ModelNode element, Integer value) {
        return new PropertyBinding<>(
                element,
                value,
                ModelNode::getMargin,
                ModelNode::setMargin
        );
    }

    /**
     * Binds the node's measurement model type.
     */
    public static final PropertyBinding<ModelNode, ModelType> bindMeasurementModelType(ModelNode element, ModelType value) {
        return new PropertyBinding<ModelNode, ModelType>(
                element,
                value,
                ModelNode::getMeasurementModelType,
                ModelNode::setMeasurementModelType
        );
    }

    /**
     * Binds the connector's routing style.
     */
    public static final PropertyBinding<Connection, RoutingStyle> bindRoutingStyle(Connection connector, RoutingStyle value) {
        return new PropertyBinding<Connection, RoutingStyle>(
                connector,
                value,
                Connection::getRoutingStyle,
                Connection::setRoutingStyle
        );
    }

    /**
     * Binds the node's shape type.
     */
    public static final PropertyBinding<ModelNode, ShapeType> bindShape(ModelNode element, ShapeType value) {
        return new PropertyBinding<ModelNode, ShapeType>(
                element,
                value,
                ModelNode::getShape,
                ModelNode::setShape
        );
    }

    /**
     * Binds the decoration at the connector's source end.
     */
    public static final PropertyBinding<Connection, ConnectionDecorationType> bindSourceDecoration(Connection connector, ConnectionDecorationType value) {
        return new PropertyBinding<Connection, ConnectionDecorationType>(
                connector,
                value,
                Connection::getSourceDecoration,
                Connection::setSourceDecoration
        );
    }

    /**
     * Binds the decoration at the connector's target end, mirroring bindSourceDecoration.
     */
    public static final PropertyBinding<Connection, ConnectionDecorationType> bindTargetDecoration(Connection connector, ConnectionDecorationType value) {
        return new PropertyBinding<Connection, ConnectionDecorationType>(
                connector,
                value,
                Connection::getTargetDecoration,
                Connection::setTargetDecoration
        );
    }

    /**
     * Binds the node's top connection, the node-side counterpart of bindConnectorLink.
     */
    public static final PropertyBinding<ModelNode, ConfigValue> bindElementConnector(ModelNode element, ConfigValue value) {
        return new PropertyBinding<ModelNode, ConfigValue>(
                element,
                value,
                ModelNode::getTopConnection,
                ModelNode::setTopConnection
        );
    }
    /**
     * Binds the node's bottom connection.
     */
    public static final PropertyBinding<ModelNode, ConfigValue> bindElementAnchor(ModelNode element, ConfigValue value) {
        return new PropertyBinding<ModelNode, ConfigValue>(element, value, ModelNode::getBottomConnection, ModelNode::setBottomConnection);
    }
    /**
     * Binds the node's top-linked flag, read through isTopLinked.
     */
    public static final PropertyBinding<ModelNode, Boolean> bindElementEnabled(ModelNode element, Boolean value) {
        return new PropertyBinding<ModelNode, Boolean>(element, value, ModelNode::isTopLinked, ModelNode::setTopLinked);
    }
    /**
     * Binds the node's left connection.
     */
    public static final PropertyBinding<ModelNode, ConfigValue> bindElementTarget(ModelNode element, ConfigValue value) {
        return new PropertyBinding<ModelNode, ConfigValue>(element, value, ModelNode::getLeftConnection, ModelNode::setLeftConnection);
    }
    /**
     * Binds the node's right connection.
     */
    public static final PropertyBinding<ModelNode, ConfigValue> bindElementRoute(ModelNode element, ConfigValue value) {
        return new PropertyBinding<ModelNode, ConfigValue>(element, value, ModelNode::getRightConnection, ModelNode::setRightConnection);
    }

    /**
     * Resets the label node's position to the origin. The X binding is added before the Y binding,
     * and T is inferred from the 0.0 literal together with the coordinate accessors.
     */
    public static final ToggleAction createIndicatorApproachFromDimension(LabelNode node) {
        // Grouping both bindings in one ChangeSet lets the caller treat the two coordinate resets
        // as one action.
        ChangeSet changeSet = new ChangeSet();
        changeSet.add(new PropertyBinding<>(node, 0.0, LabelNode::getX, LabelNode::setX));
        changeSet.add(new PropertyBinding<>(node, 0.0, LabelNode::getY, LabelNode::setY));
        return changeSet;
    }

    /**
     * Like createIndicatorApproachFromDimension, but sets the external label's offsets, not its
     * position, to 0.0.
     */
    public static final ToggleAction createIndicatorApproachFromBounds(ExternalLabel label) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.add(new PropertyBinding<>(label, 0.0, ExternalLabel::getOffsetX, ExternalLabel::setOffsetX));
        changeSet.add(new PropertyBinding<>(label, 0.0, ExternalLabel::getOffsetY, ExternalLabel::setOffsetY));
        return changeSet;
    }

    /**
     * The object whose property is changed; it is fixed at construction, so a binding always acts
     * on the same instance.
     */
    private final X target;
    /**
     * Reads the property; called only in onActivate, to capture the value to restore.
     */
    private final Function<X, T> getter;
    /**
     * Writes the property; used both to apply newValue and to restore previousValue.
     */
    private final BiConsumer<X, T> setter;
    /**
     * Starts as null and is filled only by onActivate, so an undo before any activation passes
     * null to the setter.
     */
    private T previousValue;
    /**
     * The value applied on activation, not the one restored.
     */
    private final T newValue;


    /**
     * Stores its arguments only, with no null checks; the target is not read or changed until
     * activation.
     */
    public PropertyBinding(X target, T newValue, Function<X, T> getter, BiConsumer<X, T> setter) {
        this.target = target;
        this.getter = getter;
        this.setter = setter;
        this.newValue = newValue;
    }

    // Remembers the current value, then applies the given one.
    @Override
    protected void onActivate() {
        // Must run before the setter, or the stored value would be newValue and undo would change
        // nothing. Each activation overwrites it: after activate, undo and activate again, the
        // second read captures the restored value.
        previousValue = getter.apply(target);
        // The same newValue is written on every activation, whatever the property held at the
        // time.
        setter.accept(target, newValue);
    }

    // Puts back the value remembered on activation.
    @Override
    protected void onUndo() {
        // Does not clear previousValue, so a second undo without a new activation writes the same
        // value again.
        setter.accept(target, previousValue);
    }
}
