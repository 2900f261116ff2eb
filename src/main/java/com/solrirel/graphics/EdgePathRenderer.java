/*
 * Builds one SVG path element as a polyline through the given points. The stroke colour is split
 * into an RGB value and an opacity. The line style can add a dash pattern, and markers are
 * attached at either end through their ids. Attributes are gathered in insertion order, so the
 * output always lists them in the same order.
 */
package com.solrirel.graphics;

import static com.solrirel.graphics.WallUtils.alphaToOpacity;
import static com.solrirel.graphics.WallUtils.stripAlpha;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;

import com.solrirel.api.model.LineStyle;

import lombok.Builder;

@Builder
class EdgePathRenderer {
    private List<Point2D> points;
    private String stroke;
    private int strokeWidth;
    private String sourceArrowId;
    private String targetArrowId;
    private LineStyle lineStyle;

    public String render() {
        Map<String, String> attributes = new LinkedHashMap<>();
        StringBuffer pathData = new StringBuffer();
        // Needs at least one point, since an empty list fails at get(0). Each later point adds a
        // straight segment, so (0,0) then (10,5) gives "M0.0,0.0 L10.0,5.0".
        pathData.append("M").append(points.get(0).getX()).append(",").append(points.get(0).getY());
        points.stream().skip(1).forEach(point -> {
            pathData.append(" L").append(point.getX()).append(",").append(point.getY());
        });
        attributes.put("d", pathData.toString());
        attributes.put("fill", "none");
        attributes.put("stroke", stripAlpha(stroke));
        // If the colour yields no opacity and this is null, the attribute is dropped by the filter
        // below.
        attributes.put("stroke-opacity", alphaToOpacity(stroke));
        attributes.put("stroke-width", strokeWidth + "");

        // Any other style adds no dasharray, so the line is drawn solid.
        if (lineStyle == LineStyle.DASHED) {
            attributes.put("stroke-dasharray", "5 5");
        } else if (lineStyle == LineStyle.DOT) {
            attributes.put("stroke-dasharray", "1 3");
        }

        // Each id is placed inside url(#...) and must match the id of a marker definition written
        // elsewhere in the same SVG.
        if (sourceArrowId != null) {
            attributes.put("marker-start", "url(#" + sourceArrowId + ")");
        }
        if (targetArrowId != null) {
            attributes.put("marker-end", "url(#" + targetArrowId + ")");
        }


        StringBuffer output = new StringBuffer();
        output.append("<path ");
        // Only entries with non-null values are written, as key="value" pairs separated by spaces.
        output.append(attributes.entrySet().stream().filter(entry -> entry.getValue() != null)
                .map(entry -> entry.getKey() + '=' + '"' + entry.getValue() + '"').collect(Collectors.joining(" ")));
        output.append("/>\n");
        return output.toString();
    }
}
