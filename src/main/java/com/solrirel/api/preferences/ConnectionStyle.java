package com.solrirel.api.preferences;

import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.RoutingStyle;

import lombok.Builder;
import lombok.Getter;

/**
 * The look of one type of connection in a colour scheme: its line and the label on it. Colours are
 * CSS colour texts such as "#000000". What a builder leaves unset keeps the default given here.
 */
@Getter
@Builder(setterPrefix = "set")
public class ConnectionStyle {

	private ModelElementType modelType;
	@Builder.Default
	private LineStyle lineStyle = LineStyle.SOLID;
	@Builder.Default
	private RoutingStyle routingStyle = RoutingStyle.STRAIGHT;
	@Builder.Default
	private ConnectionDecorationType sourceDecoration = ConnectionDecorationType.NONE;
	@Builder.Default
	private ConnectionDecorationType targetDecoration = ConnectionDecorationType.NONE;
	@Builder.Default
	private String borderColor = "#000000";
	@Builder.Default
	private Integer borderWidth = 1;
	@Builder.Default
	private ConnectionLabelLookAndFeel labelLookAndFeel = ConnectionLabelLookAndFeel.builder().build();

	/**
	 * The look of the label on a connection.
	 */
	@Getter
	@Builder
	public static class ConnectionLabelLookAndFeel {
		@Builder.Default
		private String backgroundColor = "#FFFFFF";
		@Builder.Default
		private String innerTextColor = "#000000";
		@Builder.Default
		private String borderColor = "#000000";
		@Builder.Default
		private Integer borderWidth = 0;
		@Builder.Default
		private Integer fontSize = 12;
		@Builder.Default
		private Boolean fontBold = false;
		@Builder.Default
		private Boolean fontItalic = false;
	}
}
