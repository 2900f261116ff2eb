/*
 * A Lombok data bean built through a builder whose methods carry the set prefix, for example
 * setBorderColor; fields marked as defaults take the given value only when the builder leaves them
 * unset.
 */
package com.solrirel.api.preferences;

import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.RoutingStyle;

import lombok.Builder;
import lombok.Data;

/**
 * The look of one connection type in a colour scheme (see
 * {@link com.solrirel.diagram.core.ThemeTemplate}), and of its label.
 */
@Data
@Builder(setterPrefix = "set")
public class ConnectionStyle {

	/**
	 * The look of the label of a connection.
	 */
	@Data
	@Builder
	public static class ConnectionLabelLookAndFeel {
		private String backgroundColor;
		private String borderColor;
		private String innerTextColor;
		/**
		 * This inner builder has no prefix; left unset, a label has no colours, zero border width
		 * and font size, and is neither bold nor italic.
		 */
		@Builder.Default
		private Integer borderWidth = 0;
		@Builder.Default
		private Integer fontSize = 0;
		@Builder.Default
		private Boolean fontBold = false;
		@Builder.Default
		private Boolean fontItalic = false;
	}

	private ModelElementType modelType;
	@Builder.Default
	private LineStyle lineStyle = LineStyle.SOLID;
	@Builder.Default
	private RoutingStyle routingStyle = RoutingStyle.STRAIGHT;
	@Builder.Default
	private ConnectionDecorationType sourceDecoration = ConnectionDecorationType.NONE;
	@Builder.Default
	private ConnectionDecorationType targetDecoration = ConnectionDecorationType.FILLED_ARROW;
	private String borderColor;
	@Builder.Default
	private Integer borderWidth = 1;
	/**
	 * The default is evaluated on each build, so every style built without a label look gets its
	 * own fresh label object.
	 */
	@Builder.Default
	private ConnectionLabelLookAndFeel labelLookAndFeel = ConnectionLabelLookAndFeel.builder().build();
}
