/*
 * Turns a model into PNG bytes. The SVG export produces markup, its DOCTYPE line is removed, and
 * the SVG library parses the rest. The result is drawn on a background colour read from that same
 * markup, at twice the document's size. Any parse failure is reported as an IOException.
 */
package com.solrirel.licensing.actions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.graphics.SvgExporter;

/**
 * Draws a model as a PNG image (for the clipboard, the HTML and the Excel export): the model as
 * the SVG export draws it, at twice its size; comments (post-its) unless they are hidden.
 */
public final class ModelRenderer {

	/**
	 * Pixels per SVG unit on each axis.
	 */
	private static final int SCALE = 2;

	private ModelRenderer() {
	}

	/** The model on the model's own background colour. */
	public static byte[] render(ModelDocument model, boolean hideComments) throws IOException {
		// A null colour passes the choice on to the SVG export.
		return render(model, hideComments, null);
	}

	/**
	 * The model on the given background colour (a web colour); null, or a colour that cannot be
	 * read, takes the model's own.
	 */
	public static byte[] render(ModelDocument model, boolean hideComments, String backgroundColor) throws IOException {
		String svg = SvgExporter.exportSvg(model, backgroundColor, hideComments);
		// the document type names an external DTD, which is not to be fetched
		svg = svg.replaceFirst("<!DOCTYPE[^>]*>", "");
		// The base URI is null, so no relative reference is resolved against a location.
		SVGDocument document = new SVGLoader().load(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)), null,
				LoaderContext.createDefault());
		// A null document means the markup could not be parsed.
		if (document == null) {
			throw new IOException("the model could not be drawn");
		}
		FloatSize size = document.size();
		// Rounded up so nothing is cut off, and at least one pixel. For example, a 300.4 by 200
		// document gives ceil(600.8) = 601 by 400 pixels.
		int width = Math.max(1, (int) Math.ceil(size.getWidth() * SCALE));
		int height = Math.max(1, (int) Math.ceil(size.getHeight() * SCALE));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// An ARGB image starts transparent, so the background is painted first and drawing
			// goes on top of it.
			graphics.setColor(background(svg));
			graphics.fillRect(0, 0, width, height);
			// Scaling comes after the fill, which covers the full pixel size; everything drawn
			// after it uses document units.
			graphics.scale(SCALE, SCALE);
			// The view box is in unscaled document units; the graphics scale doubles it to the
			// image size.
			document.render(null, graphics, new ViewBox(0, 0, size.width, size.height));
		} finally {
			// Disposed even when rendering throws, so the graphics resources are freed.
			graphics.dispose();
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** The background colour the SVG export chose (its style's background-color), white without one. */
	static Color background(String svg) {
		// Only the first match counts, and only six-digit hex values match. For example,
		// "background-color: #336699" gives red 0x33, green 0x66, blue 0x99, while a named or
		// three-digit colour falls back to white.
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("background-color:\\s*(#[0-9a-fA-F]{6})").matcher(svg);
		return matcher.find() ? Color.decode(matcher.group(1)) : Color.WHITE;
	}
}
