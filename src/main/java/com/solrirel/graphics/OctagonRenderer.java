/*
 * Draws a rectangle with cut corners as one SVG polygon element string. The Lombok builder sets
 * the box origin, size, colours and stroke width; toSvg computes eight vertices inside the box,
 * shifts them by the origin, and writes them with fill and stroke attributes.
 */
package com.solrirel.graphics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;

import lombok.Builder;

@Builder
class OctagonRenderer {
	private double x;
	private double y;
	private double width;
	private double height;
	private String fill;
	private String stroke;
	private int strokeWidth;
	
	public String toSvg() {
		// The corner cut length is a quarter of the shorter side, so a 100 by 60 box gives 15.
		double cornerRadius = 0.25 * Math.min(width, height);		
		// 모서리를 잘라낸 팔각형 꼭짓점, 선 두께의 절반만큼 안쪽으로 들임
		List<Point2D> polygon=new ArrayList<>();
		// Vertices run clockwise on screen from the top-left cut. For 100 by 60 with stroke 4 they
		// are (17,2), (83,2), (98,17), (98,43), (83,58), (17,58), (2,43), (2,17).
		polygon.add(new Point2D(cornerRadius + strokeWidth / 2.0,strokeWidth / 2.0));
		polygon.add(new Point2D(width - cornerRadius - strokeWidth / 2.0, strokeWidth / 2.0));
		polygon.add(new Point2D(width - strokeWidth / 2.0, cornerRadius+ strokeWidth / 2.0));
		polygon.add(new Point2D(width - strokeWidth / 2.0, height - cornerRadius - strokeWidth / 2.0));
		polygon.add(new Point2D(width - cornerRadius - strokeWidth / 2.0, height - strokeWidth / 2.0));
		polygon.add(new Point2D(cornerRadius + strokeWidth / 2.0, height - strokeWidth / 2.0));
		polygon.add(new Point2D(strokeWidth / 2.0, height - cornerRadius - strokeWidth / 2.0));
		polygon.add(new Point2D(strokeWidth / 2.0, cornerRadius + strokeWidth / 2.0));
		
		// LinkedHashMap keeps this insertion order in the written attributes.
		LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
		attributes.put("points",""+polygon.stream().map(p -> p.add(new Point2D(x, y)))
				.map(p -> String.format("%s, %s", p.getX(), p.getY()))
				.collect(Collectors.joining(" ")));
		attributes.put("fill", WallUtils.stripAlpha(fill));
		attributes.put("fill-opacity", WallUtils.alphaToOpacity(fill));
		attributes.put("stroke", WallUtils.stripAlpha(stroke));
		attributes.put("stroke-opacity", WallUtils.alphaToOpacity(stroke));
		attributes.put("stroke-width", ""+strokeWidth);

		StringBuffer sb = new StringBuffer();
		sb.append("<polygon ");
		sb.append(attributes.entrySet().stream()
				.map(e -> e.getKey() + "=\"" + e.getValue() + "\"")
				.collect(Collectors.joining(" ")));
		sb.append("/>\n");
		return sb.toString();
		
	}
	
}
