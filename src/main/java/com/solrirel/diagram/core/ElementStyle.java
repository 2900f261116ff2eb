/*
 * Mutable holder for the look of a node type, with a nested holder for its label. Lombok generates
 * the accessors, equals and hashCode, and a builder whose methods start with set. Fields marked
 * Builder.Default take the given value when the builder leaves them out, and all other fields
 * start as null.
 */
package com.solrirel.diagram.core;

import com.solrirel.api.model.ModelElementType.ShapeType;

import lombok.Builder;
import lombok.Data;

/**
 * The look of one node type in a colour scheme (see {@link ThemeTemplate}), and of its external
 * label. The font size is an offset to the base font size.
 */
@Data
@Builder(setterPrefix = "set")
public class ElementStyle {

	/**
	 * The look of the external label of a node.
	 */
	@Data
	@Builder(setterPrefix = "set")
	public static class LabelStyle {
		private String backgroundColor;
		private String borderColor;
		private String innerTextColor;
		/**
		 * Zero here, while the node's own border width defaults to 1, so a label has no border
		 * unless one is set.
		 */
		@Builder.Default
		private Integer borderWidth = 0;
		@Builder.Default
		private Integer fontSize = 0;
		@Builder.Default
		private Boolean fontBold = false;
		@Builder.Default
		private Boolean fontItalic = false;
		@Builder.Default
		private Boolean visible = true;
	}

	private ShapeType shape;
	@Builder.Default
	private Integer width = 100;
	@Builder.Default
	private Integer height = 100;
	/**
	 * The width the inner text may take before it wraps.
	 */
	private Integer textWidth;
	/**
	 * The opacity of the background in percent.
	 */
	private Integer opacity;
	@Builder.Default
	private Integer margin = 20;
	private String backgroundColor;
	private String borderColor;
	private String innerTextColor;
	@Builder.Default
	private Integer borderWidth = 1;
	@Builder.Default
	private Integer fontSize = 0;
	@Builder.Default
	private Boolean fontBold = false;
	@Builder.Default
	private Boolean fontItalic = false;
	/**
	 * Built once per ElementStyle, so styles built without a label style never share one.
	 */
	@Builder.Default
	private LabelStyle labelStyle = LabelStyle.builder().build();
}
