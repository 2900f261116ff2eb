/*
 * Draws a node's name as an external label: a background rectangle sized to the measured text,
 * then the text itself. The label is centred horizontally below the node and shifted by the
 * label's stored offset. render records the rectangle in bounds, so getBounds returns null until a
 * render call has actually drawn the label. A node with a single foldable neighbour, as reported
 * by WallUtils, gets no label.
 */
package com.solrirel.graphics;

import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.Point;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

class ExternalLabelRenderer extends Renderer {
    private ModelNode node;
    private BoundingBox bounds;

    public ExternalLabelRenderer(ModelNode node) {
        this.node = node;
    }

    @Override
    public void render(StringBuffer buffer) {
        // This early return leaves bounds as it was before, which is null if nothing has been
        // drawn yet.
        if (WallUtils.hasSingleFoldableNeighbor(node)) {
            return;
        }

        // The assert is only checked when assertions are enabled with -ea.
        assert node.getModelType().hasCharacteristic(ModelCharacteristic.EXTERNAL_LABEL);
        final ExternalLabel externalLabel = node.getExternalLabel();
        String text = node.getName();
        Point position = computeLabelPosition();
        double x = position.getX();
        double y = position.getY();
        TextMetrics.Bounds textBounds = TextMetrics.measure(text, externalLabel.getFontSize(), node.getFontBold());

        // The text width centers the background box on the label position
        double textWidth = textBounds.getWidth();
        double textHeight = textBounds.getHeight();
        double rectX = x - textWidth / 2;
        // The rectangle's top edge sits 15 units above the label's y coordinate.
        double rectY = y - 15;
        buffer.append(RectSvgBuilder.builder().x(rectX).y(rectY)
                .width(textWidth).height(textHeight)
                .fill(externalLabel.getBackgroundColor())
                .stroke(externalLabel.getBorderColor())
                .strokeWidth(externalLabel.getBorderWidth()).build().render());


        // The font size is stored as an offset from 10. A stored 2 renders at 12. Bold, italic and
        // underline are the node's, as the canvas shows its name.
        buffer.append(TextSvgBuilder.builder().text(text)
                .x(x).y(y)
                .color(externalLabel.getInnerTextColor())
                .fontSize(10 + externalLabel.getFontSize())
                .bold(node.getFontBold()).italic(node.getFontItalic())
                .underlined(node.getFontUnderlined()).build().render());
        // The recorded bounds are those of the background rectangle, not of the node.
        bounds = new BoundingBox(rectX, rectY, textWidth, textHeight);
    }

    public Bounds getBounds() {
        return bounds;
    }

    /**
     * Puts the label 20 units below the node's bottom edge and at its horizontal centre, plus the
     * offset. A node at (100,50) of size 80 by 40 with a zero offset gives (140,110), and the
     * rectangle top is then at 95.
     */
    private com.solrirel.api.model.Point computeLabelPosition() {
        com.solrirel.api.model.Point offset = node.getExternalLabel().getOffset();
        double x = node.getBounds().getX() + node.getBounds().getWidth() / 2 + offset.getX();
        double y = node.getBounds().getY() + node.getBounds().getHeight() + 20 + offset.getY();
        return new com.solrirel.api.model.Point(x, y);
    }
}
