/*
 * Appends an SVG marker definition for one arrow head, chosen by decoration type and by whether it
 * sits at the source or target end of an edge. The switch picks a 12 by 12 shape, its fill and the
 * anchor point (refX, refY) where the marker attaches to the line. arrowId builds the marker id,
 * which is the id an edge path has to reference through url(#id).
 */
package com.solrirel.graphics;

import com.solrirel.api.model.ConnectionDecorationType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
class ArrowHeadRenderer {
    private String color;
    private ConnectionDecorationType arrowType;
    private boolean source;

    public void render(StringBuffer buffer) {
        double refX, refY;
        String d, fill;
        // Target markers anchor near their tip and source markers anchor at x 0. A source ARROW is
        // mirrored so that it points back along the line. NONE reaches the default branch and
        // throws, and a null type throws NullPointerException at the switch.
        switch (arrowType) {
        case ARROW:
            refX = source ? 0 : 7;
            refY = 6;
            d = source ? "M8,0 L0,6 L8,12" : "M0,0 L8,6 L0,12";
            // The open chevron has no fill, so only its stroke in the given colour shows.
            fill = "none";
            break;
        case SQUARE:
            refX = source ? 0 : 12;
            refY = 6;
            d = "M0,0 L12,0 L12,12 L0,12 Z";
            fill = color;
            break;
        case DIAMOND:
            refX = source ? 0 : 12;
            refY = 6;
            d = "M6,0 L12,6 L6,12 L0,6 Z";
            fill = color;
            break;
        case FILLED_ARROW:
            refX = source ? 0 : 9;
            refY = 5.5;
            d = source ? "M12,0 L0,6 L12,12" : "M0,0 L0,12 L12,6 z";
            fill = color;
            break;
        default:
            throw new IllegalArgumentException("Unexpected value: " + arrowType);
        }
        String arrowId = arrowId(color, arrowType, source);

        buffer.append(SvgPathBuilder.builder().id(arrowId)
                .markerWidth(12f).markerHeight(12f)
                .refX(refX).refY(refY).path(d)
                .fill(fill).stroke(color).build().render());

    }

    public static String arrowId(String color, ConnectionDecorationType arrowType, boolean source) {
        // A null result for no decoration lets callers leave out the marker attribute entirely.
        if (arrowType == null || arrowType == ConnectionDecorationType.NONE)
            return null;
        // For example, "#FF0000", FILLED_ARROW and target give "target_arrow_FF0000_FILLED_ARROW".
        return String.format("%s_arrow_%s_%s", source ? "source" : "target", color.replace("#", ""),
                arrowType.name());
    }
}
