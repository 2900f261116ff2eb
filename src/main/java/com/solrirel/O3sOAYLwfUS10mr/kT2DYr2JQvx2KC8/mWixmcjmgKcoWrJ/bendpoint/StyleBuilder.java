/*
 * Fluent builder for JavaFX inline CSS. Each setter records one property in an ordered map, or
 * removes it when given null, and toString joins the map into a style string. Font size is kept as
 * a stored offset plus a per-text offset and recalculated whenever either changes, so the two
 * setters can be called in any order. The static helpers turn CSS colour text into Color and back,
 * and derive faded colours.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.paint.Color;

import com.solrirel.crypto.StyleColorRole;

/**
 * Builds the inline JavaFX CSS of the model's element views from the element properties. A
 * property set to null is left out. Font sizes are stored as offsets to the base size of 12.
 */
public class StyleBuilder {

	/** The base font size that the stored font size offsets refer to. */
	public static final int BASE_FONT_SIZE = 12;

	/**
	 * The builder that {@link StyleBuilder#create()} hands out; build() gives the finished style.
	 */
	public static class Notification extends StyleBuilder {
	}

	/**
	 * Insertion-ordered: setting a property again replaces its value but keeps its first position
	 * in the output.
	 */
	private final Map<String, String> properties = new LinkedHashMap<>();
	/**
	 * Raw CSS added by appendStyle, written after all properties without a separator.
	 */
	private final StringBuilder extra = new StringBuilder();
	/**
	 * Null means no font size is written at all, whatever sizeOffset holds.
	 */
	private Integer fontSize;
	private int sizeOffset;

	public static Notification create() {
		return new Notification();
	}

	/**
	 * A null value removes the property, so a setter can also clear an earlier value. Other values
	 * go through String.valueOf: Boolean true becomes "true", and Double 0.5 becomes "0.5".
	 */
	private Notification put(String property, Object value) {
		if (value == null) {
			properties.remove(property);
		} else {
			properties.put(property, String.valueOf(value));
		}
		// The cast holds only for instances that really are Notification, which is what create
		// hands out.
		return (Notification) this;
	}

	public Notification fontFamily(String family) {
		// The family name is wrapped in double quotes so that names with spaces stay one CSS
		// value.
		return put("-fx-font-family", family == null ? null : "\"" + family + "\"");
	}

	/**
	 * @param offset The stored font size, an offset to {@link #BASE_FONT_SIZE}.
	 */
	public Notification fontSize(Integer offset) {
		this.fontSize = offset;
		return updateFontSize();
	}

	/**
	 * An offset added to the font size, for texts drawn smaller than the element's own.
	 */
	public Notification sizeOffset(int offset) {
		this.sizeOffset = offset;
		return updateFontSize();
	}

	private Notification updateFontSize() {
		// Example: stored offset 2 and text offset -2 give "12px", while offset 2 alone gives
		// "14px". With no stored size the property is removed.
		return put("-fx-font-size", fontSize == null ? null : (BASE_FONT_SIZE + fontSize + sizeOffset) + "px");
	}

	public Notification bold(Boolean bold) {
		return put("-fx-font-weight", bold == null ? null : bold ? "bold" : "normal");
	}

	public Notification italic(Boolean italic) {
		return put("-fx-font-style", italic == null ? null : italic ? "italic" : "normal");
	}

	public Notification underline(Boolean underline) {
		// Written as "true" or "false".
		return put("-fx-underline", underline);
	}

	/**
	 * The colour of a text.
	 */
	public Notification color(String color) {
		return put("-fx-text-fill", color);
	}

	public Notification textColor(String color) {
		return color(color);
	}

	public Notification background(String color) {
		return put("-fx-background", color);
	}

	public Notification backgroundColor(String color) {
		return put("-fx-background-color", color);
	}

	public Notification borderColor(String color) {
		return put("-fx-border-color", color);
	}

	public Notification borderWidth(Integer width) {
		return put("-fx-border-width", width);
	}

	/**
	 * Rounded corners (a radius of 5) or square ones.
	 */
	public Notification rounded(Boolean rounded) {
		// true gives radius 5. false and null both remove the radius, so corners are square either
		// way.
		Integer radius = Boolean.TRUE.equals(rounded) ? 5 : null;
		put("-fx-background-radius", radius);
		// Background and border share the radius so that the border follows the rounded fill.
		return put("-fx-border-radius", radius);
	}

	public Notification outlineColor(String color) {
		return put("-fx-highlight-fill", color);
	}

	public Notification outlineWidth(Integer width) {
		return put("-fx-highlight-width", width);
	}

	public Notification opacity(Double opacity) {
		return put("-fx-opacity", opacity);
	}

	public Notification zIndex(Integer index) {
		// The index is negated because JavaFX draws a lower view order on top: index 3 becomes
		// view order -3, above index 1, which becomes -1.
		return put("-fx-view-order", index == null ? null : -index);
	}

	public Notification clip(Boolean clip) {
		return put("-fx-text-overrun", clip == null ? null : clip ? "clip" : "ellipsis");
	}

	/**
	 * The fill of a shape (connection lines and arrow heads).
	 */
	public Notification fillColor(String color) {
		return put("-fx-fill", color);
	}

	public Notification strokeColor(String color) {
		return put("-fx-stroke", color);
	}

	public Notification strokeWidth(Integer width) {
		return put("-fx-stroke-width", width);
	}

	public Notification dashArray(Integer[] dashes) {
		// Example: {5, 3} becomes "5 3", a 5-pixel dash followed by a 3-pixel gap.
		return put("-fx-stroke-dash-array", dashes == null ? null
				: Stream.of(dashes).map(String::valueOf).collect(Collectors.joining(" ")));
	}

	/**
	 * Appends styles as they are, after the properties.
	 */
	public Notification appendStyle(String style) {
		// Appended as given, with no separator added; the text should end in ";" if more is
		// appended after it.
		extra.append(style);
		return (Notification) this;
	}

	/**
	 * The outline a selected element gets.
	 */
	public String selectionOutline() {
		// Returns the fragment only; the builder's properties are untouched, so callers append it
		// themselves.
		return "-fx-effect: dropshadow(gaussian, -fx-selection-color-def, 4, 0.8, 0, 0);";
	}

	/**
	 * Returns the same builder, so further setters still change the style that toString gives
	 * afterwards.
	 */
	public StyleBuilder build() {
		return this;
	}

	public void applyTo(Node node) {
		// Replaces the node's whole inline style with the built string.
		node.setStyle(toString());
	}

	@Override
	public String toString() {
		// Example: a font size of 14 and bold give "-fx-font-size: 14px; -fx-font-weight: bold;".
		// With no properties, only the appended raw CSS is returned.
		return properties.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue() + ";")
				.collect(Collectors.joining(" ")) + extra;
	}

	/**
	 * Reads a colour in CSS form ("#RRGGBB", "#RRGGBBAA", a named colour).
	 * 
	 * @return Empty for null, a looked-up colour ("-fx-...") that is no role's colour or text that
	 *         is no colour.
	 */
	public static Optional<Color> parseColor(String color) {
		if (color == null) {
			return Optional.empty();
		}
		// Looked-up colours cannot be parsed by Color.web. They are mapped through StyleColorRole
		// to a concrete colour first, and an unknown role gives empty.
		if (color.startsWith("-fx-")) {
			return StyleColorRole.resolve(color).map(Color::web);
		}
		try {
			// Color.web throws IllegalArgumentException on text that is no colour; it is caught so
			// that callers get empty instead.
			return Optional.of(Color.web(color));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/**
	 * The colour as "#RRGGBB", or "#RRGGBBAA" when it is not opaque.
	 */
	public static String toCss(Color color) {
		// Each channel is scaled to 0 to 255 and rounded: 0.5 becomes 127.5, which rounds to 128,
		// written "80". Locale.ROOT keeps the hex digits unchanged after the application changes
		// the default locale.
		String rgb = String.format(Locale.ROOT, "#%02X%02X%02X", (int) Math.round(color.getRed() * 255),
				(int) Math.round(color.getGreen() * 255), (int) Math.round(color.getBlue() * 255));
		// Example: black at opacity 0.5 gives "#00000080"; at full opacity the alpha digits are
		// left off.
		return color.getOpacity() >= 1 ? rgb : rgb + String.format(Locale.ROOT, "%02X", (int) Math.round(color.getOpacity() * 255));
	}

	/**
	 * The colour as CSS, or the given text when it is no colour (a looked-up colour stays as it is).
	 */
	public static String toCssColor(String color) {
		// Example: "red" becomes "#FF0000", while "-fx-accent" with no role colour, or a misspelt
		// name, comes back unchanged.
		return parseColor(color).map(StyleBuilder::toCss).orElse(color);
	}

	/**
	 * A lighter form of the colour, for selected and invalid elements; text that is no colour is
	 * returned as it is.
	 */
	public static String fadedColor(String color) {
		// Mixes the colour halfway with white, opacity included: "#FF0000" becomes "#FF8080", and
		// black becomes "#808080".
		return parseColor(color).map(c -> toCss(c.interpolate(Color.WHITE, 0.5))).orElse(color);
	}

	/** The size of an icon font glyph (ikonli's FontIcon). */
	public Notification iconSize(Integer size) {
		// Sizes are written without a unit.
		return put("-fx-icon-size", size);
	}

	/** The colour of an icon font glyph (ikonli's FontIcon). */
	public Notification iconColor(String color) {
		return put("-fx-icon-color", color);
	}
}
