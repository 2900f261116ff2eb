package com.solrirel.graphics;

import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.StyleBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.scene.paint.Color;

public class SvgExporter {
	public static final String exportSvg(final ModelDocument model, final String color, final boolean hideComments) {
		final Map<String, NodeRenderer> primitives = new HashMap<>();
		final Map<String, ExternalLabelRenderer> labels = new HashMap<>();
		final Map<String, GroupRenderer> boxes = new HashMap<>();
		final Map<String, LabelRenderer> groups = new HashMap<>();
		model.getVariables().stream().filter(v -> !hideComments || v.getModelType() != ModelElementType.POSTIT).forEach(v -> {
			primitives.put(v.getId().toString(), new NodeRenderer(v));
			if (v.getExternalLabel() != null)
				labels.put(v.getId().toString(), new ExternalLabelRenderer(v));
		});
		final ClassAnchor2 layout = new ClassAnchor2(primitives);
		layout.register(model);
		model.getGroups().forEach(g -> {
			groups.put(g.getId().toString(), new LabelRenderer(g, layout.offsetOf(g)));
			boxes.put(g.getId().toString(), new GroupRenderer(g, layout.isCollapsed(g)));
		});

		final StringBuffer elements = new StringBuffer();
		primitives.values().forEach(r -> r.render(elements));
		layout.getEdges().forEach(e -> e.render(elements));
		groups.values().forEach(i -> i.render(elements));
		labels.values().forEach(r -> r.render(elements));
		boxes.values().forEach(r -> r.render(elements));

		final StringBuffer stringBuffer = new StringBuffer();

		final List<Bounds> bounds = new ArrayList<>();
		primitives.values().stream().map(NodeRenderer::getBounds).filter(Objects::nonNull).forEach(bounds::add);
		labels.values().stream().map(ExternalLabelRenderer::getBounds).filter(Objects::nonNull).forEach(bounds::add);
		boxes.values().stream().map(GroupRenderer::getBounds).filter(Objects::nonNull).forEach(bounds::add);
		model.getGroups().stream().filter(g -> !WallUtils.hasFoldableEnd(g)).map(layout::boundsOf).forEach(bounds::add);
		final double x = bounds.stream().mapToDouble(Bounds::getMinX).min().orElse(0);
		final double y = bounds.stream().mapToDouble(Bounds::getMinY).min().orElse(0);
		final double maxX = bounds.stream().mapToDouble(Bounds::getMaxX).max().orElse(100);
		final double maxY = bounds.stream().mapToDouble(Bounds::getMaxY).max().orElse(100);
		final double tx = x - 5;
		final double ty = y - 5;
		String viewBox = String.format("%s %s %s %s", tx, ty, maxX + 5 - tx, maxY + 5 - ty);
		String style = "background-color: " + StyleBuilder
				.toCss(StyleBuilder.parseColor(color).orElse(StyleBuilder.parseColor(model.getBackgroundColor()).orElse(Color.WHITE)));

		stringBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		stringBuffer.append(
				"<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
		stringBuffer.append("<svg version=\"1.1\" style=\"" + style + "\" viewBox=\"" + viewBox
				+ "\" xmlns=\"http://www.w3.org/2000/svg\">\n");

		stringBuffer.append("<defs>\n");
		Set<ArrowHeadRenderer> set = new HashSet<>();
		model.getGroups().forEach(edge -> {
			if (edge.getSourceDecoration() != null && edge.getSourceDecoration() != ConnectionDecorationType.NONE)
				set.add(new ArrowHeadRenderer(edge.getBorderColor(), edge.getSourceDecoration(), true));
			if (edge.getTargetDecoration() != null && edge.getTargetDecoration() != ConnectionDecorationType.NONE)
				set.add(new ArrowHeadRenderer(edge.getBorderColor(), edge.getTargetDecoration(), false));
		});

		for (ArrowHeadRenderer r : set)
			r.render(stringBuffer);

		stringBuffer.append("</defs>\n");

		stringBuffer.append(elements.toString());
		stringBuffer.append("</svg>");
		return stringBuffer.toString();
	}
}
