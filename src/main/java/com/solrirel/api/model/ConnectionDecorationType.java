/*
 * Defines the shapes drawn at the ends of a connection, each as a list of points in a 10 by 10
 * box, together with its icon and translation key. toShape wraps a constant's points, with a fixed
 * vertical center axis, into a DecorationShape. That shape turns the points into a closed JavaFX
 * path and reports their largest x and y.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;

import lombok.AllArgsConstructor;
import lombok.Data;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Lombok generates the constructor that stores each constant's point list in points.
 */
@AllArgsConstructor
public enum ConnectionDecorationType implements Settings {
    /**
     * Only two points on the center axis, so the closed path is a vertical segment drawn there and
     * back.
     */
    NONE(
            List.of(
                    new Point2D(5, 0),
                    new Point2D(5, 10)
            )
    ),
    FILLED_ARROW(
            List.of(
                    new Point2D(5, 0),
                    new Point2D(10, 10),
                    new Point2D(0, 10)
            )
    ),
    /**
     * The tip (5,0) appears twice, so the outline runs tip, right corner, tip, left corner, and
     * the closing segment returns to the tip: two strokes from the tip with no base edge.
     */
    ARROW(
            List.of(
                    new Point2D(5, 0),
                    new Point2D(10, 10),
                    new Point2D(5, 0),
                    new Point2D(0, 10)
            )
    ),
    DIAMOND(
            List.of(
                    new Point2D(5, 0),
                    new Point2D(10, 5),
                    new Point2D(5, 10),
                    new Point2D(0, 5)
            )
    ),
    SQUARE(
            List.of(
                    new Point2D(0, 0),
                    new Point2D(10, 0),
                    new Point2D(10, 10),
                    new Point2D(0, 10)
            )
    );

    /**
     * Coordinates lie from 0 to 10 on each axis, with the tip of the arrows at y = 0.
     */
    private List<Point2D> points;

    /**
     * The start flag matters only for ARROW and FILLED_ARROW, which have separate start and end
     * icons; the other types return one icon for both ends.
     */
    public Icon getIcon(boolean start) {
        return switch (this) {
            case NONE -> Icon.DECORATION_NONE;
            case ARROW -> start ? Icon.ARROW_START : Icon.ARROW_END;
            case FILLED_ARROW ->
                    start ? Icon.FILLED_ARROW_START : Icon.FILLED_ARROW_END;
            case DIAMOND -> Icon.DECORATION_DIAMOND;
            case SQUARE -> Icon.DECORATION_SQUARE;
            default -> throw new IllegalAccessError();
        };
    }

    public LocalizedMessage getTranslationKey() {
        return switch (this) {
            case NONE -> Translation.ConnectionDecoration_none;
            case FILLED_ARROW -> Translation.ConnectionDecoration_filled_arrow;
            case ARROW -> Translation.ConnectionDecoration_arrow;
            case DIAMOND -> Translation.ConnectionDecoration_diamond;
            case SQUARE -> Translation.ConnectionDecoration_rectangle;
            default -> throw new IllegalAccessError();
        };
    }

    /**
     * Every type gets the same center axis, (5,0) to (5,10); the constant's point list is passed
     * on, not copied.
     */
    public DecorationShape toShape() {
        return new DecorationShape(new Point2D(5, 0), new Point2D(5, 10), points);
    }

    @Data
    @AllArgsConstructor
    public static class DecorationShape {
        /**
         * Ends of the vertical center axis of the decoration box.
         */
        Point2D centerTop, centerBottom;
        List<Point2D> points;

        private LineTo lineTo(Point2D p) {
            return new LineTo(p.getX(), p.getY());
        }

        private MoveTo moveTo(Point2D p) {
            return new MoveTo(p.getX(), p.getY());
        }

        /**
         * Largest y among the points, or 10 when the list is empty; for FILLED_ARROW it is 10.
         */
        public double getMaxY() {
            return points.stream()
                    .mapToDouble(Point2D::getY)
                    .max()
                    .orElse(10);
        }

        /**
         * Largest x among the points, or 10 when empty; for DIAMOND it is 10, from (10,5).
         */
        public double getMaxX() {
            return points.stream()
                    .mapToDouble(Point2D::getX)
                    .max()
                    .orElse(10);
        }

        // Closed outline: move to the first point, then a line to each following point.
        public List<PathElement> getPathElements() {
            var result = new ArrayList<PathElement>();

            // Needs at least one point, since get(0) throws on an empty list.
            result.add(moveTo(points.get(0)));
            points.stream()
                .skip(1)
                .map(this::lineTo)
                .forEach(result::add);
            // Adds the last segment back to the first point, e.g. FILLED_ARROW's (0,10) back to
            // (5,0).
            result.add(new ClosePath());

            return result;
        }

        @Override
        public String toString() {
            return "Decoration.DecorationShape(centerTop=" + getCenterTop() + ", centerBottom=" + getCenterBottom()
                    + ", points=" + getPoints() + ")";
        }
    }
}
