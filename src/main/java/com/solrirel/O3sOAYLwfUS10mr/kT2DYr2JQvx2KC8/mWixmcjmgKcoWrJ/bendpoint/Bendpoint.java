/*
 * Keeps a point's absolute position in step with a root point plus an offset, and exposes the
 * result as JavaFX properties. A listener on the offset recomputes the position as root plus
 * offset. A listener on the position copies its x and y into two double properties. So every
 * offset change runs the chain offset, then position, then posX and posY. The root itself is not
 * listened to: a moved root shows up only after updatePosition is called or the offset changes.
 * The position can also be set directly, which bypasses the offset until the next recompute.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;

/**
 * A bendpoint is a point where a link is bent.
 *
 * Bendpoints calculate their absolute position from an offset (seen from their root)
 * and the position of their root.
 */
public class Bendpoint {

    /**
     * Only stored and reported by this class; none of the position logic here reads it.
     */
    private boolean draggable;
    private int index;
    /**
     * Stores relative position of bendpoint to the root
     */
    private final ObjectProperty<Point2D> offset = new SimpleObjectProperty<>(new Point2D(0, 0));
    /**
     * The point the offset is relative to.
     */
    private ObservableValue<Point2D> root;
    /**
     * Stores absolute position
     */
    private ObjectProperty<Point2D> position = new SimpleObjectProperty<>(new Point2D(0, 0));

    /**
     * These mirror the position's x and y as doubles. The constructor's position listener writes
     * to whichever properties these fields hold at that moment.
     */
    private DoubleProperty posX = new SimpleDoubleProperty();
    private DoubleProperty posY = new SimpleDoubleProperty();

    /**
     * The offset listener is added before the first updatePosition. The explicit pos2XY call is
     * needed because the position listener is added only after that first update, so without it
     * posX and posY would stay at 0. Example: root (10, 20) with the default offset gives position
     * (10, 20), posX 10 and posY 20.
     */
    public Bendpoint(int index, ObservableValue<Point2D> root, boolean draggable) {
        this.index = index;
        this.root = root;
        this.draggable = draggable;
        offset.addListener((e, o, n) -> updatePosition());
        updatePosition();

        Consumer<Point2D> pos2XY = (t) -> {
            posX.set(t.getX());
            posY.set(t.getY());
        };
        position.addListener((e, o, n) -> pos2XY.accept(n));
        pos2XY.accept(position.get());
    }

    public Bendpoint(int index, ObservableValue<Point2D> root, Point2D offset, boolean draggable) {
        // Setting the offset after delegating fires the offset listener, so the position and
        // posX/posY follow. Example: root (10, 20) and offset (5, -3) give position (15, 17).
        this(index, root, draggable);
        this.offset.set(offset);
    }

    public Point2D getPosition() {
        return this.position.get();
    }

    public Point2D getRelativePosition() {
        // Derived from the current position, not from the stored offset. It therefore differs from
        // the offset after setPosition, or after the root moves without a recompute. With root
        // (10, 20) and position (15, 17) it returns (5, -3).
        return this.getPosition().subtract(this.root.getValue());
    }

    public boolean isDraggable() {
        return this.draggable;
    }

    public void setPosition(Point2D position) {
        // Writes the absolute position directly and leaves the offset unchanged, so the next
        // offset change or updatePosition call overwrites it.
        this.position.set(position);
    }

    public void setOffset(Point2D offset) {
        this.offset.set(offset);
    }

    public void updatePosition() {
        // Requires a root that holds a value and a non-null offset.
        this.position.set(root.getValue().add(offset.get()));
    }

    public int getIndex() {
        return this.index;
    }

    public ObjectProperty<Point2D> getOffset() {
        return this.offset;
    }

    public ObservableValue<Point2D> getRoot() {
        return this.root;
    }

    public ObjectProperty<Point2D> positionProperty() {
        return this.position;
    }

    public DoubleProperty getPosX() {
        return this.posX;
    }

    public DoubleProperty getPosY() {
        return this.posY;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRoot(ObservableValue<Point2D> root) {
        // The new root is read only on the next updatePosition; no recompute happens here.
        this.root = root;
    }

    public void setPositionProperty(ObjectProperty<Point2D> position) {
        this.position = position;
    }

    public void setPosX(DoubleProperty posX) {
        this.posX = posX;
    }

    public void setPosY(DoubleProperty posY) {
        this.posY = posY;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Bendpoint other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (isDraggable() != other.isDraggable()) {
            return false;
        }
        if (getIndex() != other.getIndex()) {
            return false;
        }
        // The properties are compared as the objects returned by the getters, not through their
        // current values.
        Object thisOffset = getOffset();
        Object otherOffset = other.getOffset();
        if (thisOffset == null ? otherOffset != null : !thisOffset.equals(otherOffset)) {
            return false;
        }
        Object thisRoot = getRoot();
        Object otherRoot = other.getRoot();
        if (thisRoot == null ? otherRoot != null : !thisRoot.equals(otherRoot)) {
            return false;
        }
        Object thisPosition = positionProperty();
        Object otherPosition = other.positionProperty();
        if (thisPosition == null ? otherPosition != null : !thisPosition.equals(otherPosition)) {
            return false;
        }
        Object thisPosX = getPosX();
        Object otherPosX = other.getPosX();
        if (thisPosX == null ? otherPosX != null : !thisPosX.equals(otherPosX)) {
            return false;
        }
        Object thisPosY = getPosY();
        Object otherPosY = other.getPosY();
        if (thisPosY == null ? otherPosY != null : !thisPosY.equals(otherPosY)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object o) {
        return o instanceof Bendpoint;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Each field folds in as result * 59 + part, with 79 or 97 for the flag and 43 for null.
        // Example: draggable true and index 2 give 1*59+79 = 138, then 138*59+2 = 8144, before the
        // property hashes are added.
        result = result * 59 + (isDraggable() ? 79 : 97);
        result = result * 59 + getIndex();
        Object offsetValue = getOffset();
        result = result * 59 + (offsetValue == null ? 43 : offsetValue.hashCode());
        Object rootValue = getRoot();
        result = result * 59 + (rootValue == null ? 43 : rootValue.hashCode());
        Object positionValue = positionProperty();
        result = result * 59 + (positionValue == null ? 43 : positionValue.hashCode());
        Object posXValue = getPosX();
        result = result * 59 + (posXValue == null ? 43 : posXValue.hashCode());
        Object posYValue = getPosY();
        return result * 59 + (posYValue == null ? 43 : posYValue.hashCode());
    }

    @Override
    public String toString() {
        return "Bendpoint(draggable=" + isDraggable() + ", index=" + getIndex() + ", offset=" + getOffset()
                + ", root=" + getRoot() + ", position=" + positionProperty() + ", posX=" + getPosX()
                + ", posY=" + getPosY() + ")";
    }
}
