/*
 * Holds the stored state of one connection linking the items identified by sourceId and targetId,
 * with its line, routing, decoration, colour and font settings. Lombok builds accessors, both
 * constructors, equals, hashCode and toString from every field, so adding or reordering fields
 * changes equality and the all-args parameter order.
 */
package com.solrirel.api.model;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import com.solrirel.Settings;

@EqualsAndHashCode @Setter @Getter
@AllArgsConstructor @NoArgsConstructor
@ToString
public class StoredConnection implements Settings {
	private UUID id;
	
	private LineStyle lineStyle;
	
	private RoutingStyle routingStyle;
	
	private ConnectionDecorationType sourceDecoration;
	
	private ConnectionDecorationType targetDecoration;
	
	private UUID sourceId;
	
	private UUID targetId;

	private List<Point> bendpointOffsets;
	
	private Point externalLabelPosition;

	private String backgroundColor;
	private String innerTextColor;
	private String borderColor;

	/**
	 * Boxed types, so each value may be null.
	 */
	private Integer fontSize;
	private Integer borderWidth;
	
	private Boolean fontItalic;
	private Boolean fontBold;
	
	private ModelElementType modelType;
	
	private NodeLabel storedConnectionLabel;
	private String constraint;
	private String startValue;
	private IndicatorApproach genericIndicatorApproach;
}
