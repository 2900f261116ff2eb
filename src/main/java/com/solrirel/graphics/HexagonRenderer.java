/*
 * Produces an SVG polygon string for a flat-topped hexagon that fills the box (x, y, width,
 * height). The vertices are computed relative to the origin and pulled in by half the stroke
 * width, which keeps the stroke inside the box. They are then shifted by (x, y). The fill and
 * stroke colours are each split into a colour and an opacity, and any attribute with a null value
 * is dropped.
 */
package com.solrirel.graphics;

import static com.solrirel.graphics.WallUtils.alphaToOpacity;
import static com.solrirel.graphics.WallUtils.stripAlpha;
import static java.lang.String.format;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;

import lombok.Builder;

/**
 * Render polygon svg element as Hexagon
 */
@Builder
class HexagonRenderer {
    private double x;
    private double y;
    private double width;
    private double height;
    private String fill;
    private String stroke;
    private int strokeWidth;

    public String render() {
        // Inset of the slanted sides: a quarter of the smaller bound
        double startingX = .25 * Math.min(width, height);

        // The vertices run clockwise from top left. For width 100, height 60 and stroke 2,
        // startingX is 15 and the points are (16,1), (84,1), (99,30), (84,59), (16,59) and (1,30).
        List<Point2D> points = new ArrayList<>();
        points.add(new Point2D(startingX + strokeWidth / 2D, strokeWidth / 2D));
        points.add(new Point2D(width - startingX - strokeWidth / 2D, strokeWidth / 2D));
        points.add(new Point2D(width - strokeWidth / 2D, height / 2D));
        points.add(new Point2D(width - startingX - strokeWidth / 2D, height - strokeWidth / 2D));
        points.add(new Point2D(startingX + strokeWidth / 2D, height - strokeWidth / 2D));
        points.add(new Point2D(strokeWidth / 2D, height / 2D));

        Map<String, String> attributes = new LinkedHashMap<>();
        // Each vertex is written as "x, y" and the vertices are separated by spaces.
        attributes.put("points", points.stream().map(p -> p.add(x, y)).map( point -> format("%s, %s", point.getX(), point.getY())).collect(Collectors.joining(" ")));
        attributes.put("fill", stripAlpha(fill));
        attributes.put("fill-opacity", alphaToOpacity(fill));
        attributes.put("stroke", stripAlpha(stroke));
        attributes.put("stroke-opacity", alphaToOpacity(stroke));
        attributes.put("stroke-width", strokeWidth + "");


        StringBuffer buffer = new StringBuffer();
        buffer.append("<polygon ");
        buffer.append(attributes.entrySet().stream().filter(entry -> entry.getValue() != null)
                .map(entry -> entry.getKey() + '=' + '"' + entry.getValue() + '"').collect(Collectors.joining(" ")));
        // Unlike the edge path, no newline follows this element.
        buffer.append("/>");
        return buffer.toString();
    }
}
