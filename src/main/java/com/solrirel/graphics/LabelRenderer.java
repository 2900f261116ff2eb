package com.solrirel.graphics;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;

class LabelRenderer extends Renderer {
	private Connection wall;
	private BoundingBox bounds;
	private Point2D anchor;

	public LabelRenderer(Connection wall, Point2D anchor) {
		super();
		this.wall = wall;
		this.anchor = anchor;
	}

	@Override
	public void render(StringBuffer svg) {
		if (WallUtils.hasFoldableEnd(wall)) return;
		LabelNode label = wall.getLabel();
		String text = label.getText();
		if (StringUtils.isEmpty(text)) return;
		double cx = anchor.getX();
		double cy = anchor.getY();

		TextMetrics.Bounds ts = TextMetrics.measure(text, label.getFontSize(), label.getFontBold());
		double textWidth = ts.getWidth();
		double textHeight = ts.getHeight()-8;

		double rectX = cx - textWidth / 2;
		double rectY = cy - textHeight - 4;

		RectSvgBuilder rect = RectSvgBuilder.builder() //
				.x(rectX) //
				.y(rectY) //
				.width(textWidth) //
				.height(textHeight + 6) //
				.fill(label.getBackgroundColor()) //
				.stroke(label.getBorderColor()) //
				.strokeWidth(label.getBorderWidth().intValue()) //
				.build();
		svg.append(rect.render());

		TextSvgBuilder txt = TextSvgBuilder.builder() //
				.text(text) //
				.x(cx) //
				.y(cy) //
				.color(label.getInnerTextColor()) //
				.fontSize(12 + label.getFontSize().intValue()) //
				.bold(label.getFontBold()) //
				.italic(label.getFontItalic()) //
				.underlined(label.getFontUnderlined()) //
				.build();

		svg.append(txt.render());
		bounds = new BoundingBox(rectX, rectY, textWidth, textHeight + 6);
	}

	public Bounds getBounds() {
		return bounds;
	}

}
