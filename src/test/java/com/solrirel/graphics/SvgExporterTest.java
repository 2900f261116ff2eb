/*
 * Builds small PLS documents directly, without an editor, exports them with SvgExporter and
 * inspects the SVG text with substrings and regular expressions. The checks cover a complete XML
 * document, captions drawn as text, one arrow marker per connection, a viewBox that takes in
 * negative coordinates, post-its dropped when comments are hidden, and the construct's italic
 * style.
 */
package com.solrirel.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.FxTestSupport;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Exporting a model as SVG.
 */
class SvgExporterTest {

	@BeforeAll
	static void startToolkit() throws InterruptedException {
		FxTestSupport.startToolkit();
	}

	/**
	 * Counts the non-overlapping matches of a regular expression, so callers must escape
	 * metacharacters such as the parentheses in url(.
	 */
	private static int count(String text, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		int n = 0;
		while (matcher.find()) {
			n++;
		}
		return n;
	}

	@Test
	void modelExportsWithItsNodesAndConnections() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "Price", new Point2D(100, 100));
		ModelNode b = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "Loyalty", new Point2D(400, 100));
		model.addVariable(a);
		model.addVariable(b);
		model.addGroup(ConnectionFactory.createConnection(a, b, model));

		String svg = SvgExporter.exportSvg(model, "#FFFFFF", false);

		assertTrue(svg.startsWith("<?xml"));
		assertTrue(svg.endsWith("</svg>"));
		assertTrue(svg.contains(">Price</text>") && svg.contains(">Loyalty</text>"));
		// The single connection must both define exactly one target arrow marker and reference
		// exactly one through marker-end.
		assertEquals(1, count(svg, "marker-end=\"url\\(#target_arrow_"));
		assertEquals(1, count(svg, "<marker id=\"target_arrow_"));
	}

	/**
	 * Reads the four numbers of the first viewBox attribute, which in SVG are min-x, min-y, width
	 * and height, and fails the test if there is no such attribute.
	 */
	private static double[] viewBox(String svg) {
		Matcher matcher = Pattern.compile("viewBox=\"([^\"]*)\"").matcher(svg);
		assertTrue(matcher.find());
		return java.util.Arrays.stream(matcher.group(1).split(" ")).mapToDouble(Double::parseDouble).toArray();
	}

	@Test
	void theImageTakesInElementsAtNegativeCoordinates() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode left = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "Left", new Point2D(-60, -30));
		ModelNode right = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "Right", new Point2D(300, 100));
		model.addVariable(left);
		model.addVariable(right);

		// With Left placed at (-60, -30), the image's origin must lie at or beyond Left's top-left
		// corner, and the origin plus the width must reach Right's right edge, so neither node is
		// clipped.
		double[] box = viewBox(SvgExporter.exportSvg(model, "#FFFFFF", false));

		assertTrue(box[0] <= left.getX() && box[1] <= left.getY(), "the image starts left of and above " + left.getBounds() + ": " + box[0] + "," + box[1]);
		assertTrue(box[0] + box[2] >= right.getX() + right.getWidth(), "and reaches the right construct");
	}

	@Test
	void postItsAreDrawnUnlessCommentsAreHidden() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		model.addVariable(ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "Price", new Point2D(100, 100)));
		model.addVariable(ConnectionFactory.createNode(ModelElementType.POSTIT, model, "Check the data", new Point2D(400, 100)));

		assertTrue(SvgExporter.exportSvg(model, "#FFFFFF", false).contains(">Check the data</text>"));
		// With the third argument set to true, the note's text must be absent from the whole
		// output, not just from its text element.
		assertFalse(SvgExporter.exportSvg(model, "#FFFFFF", true).contains("Check the data"));
	}

	@Test
	void theConstructsNameIsDrawnInTheConstructsFontStyles() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode price = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "Price", new Point2D(100, 100));
		model.addVariable(price);
		price.setFontItalic(true);

		// Italic is set after the node has been added, so the export must read the font style from
		// the node as it stands at export time.
		assertEquals(2, count(SvgExporter.exportSvg(model, "#FFFFFF", false), "font-style=\"italic\""), "the caption and the name below");
	}
}
