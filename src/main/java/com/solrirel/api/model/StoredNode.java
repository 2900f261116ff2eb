/*
 * Holds the state of one model node as a mutable bean: its identity, element and shape type,
 * position and size, text, display styling, label, meta information and measurement settings.
 */
package com.solrirel.api.model;

import java.util.UUID;

import com.solrirel.Settings;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so two nodes
 * with equal fields compare equal.
 */
@Data
public class StoredNode implements Settings {
    private UUID id;

    private ModelElementType modelType;
    private ModelElementType.ShapeType shape;

    private double x;
    private double y;
    private double width;
    private double height;

    private String caption;
    private String description;
    private boolean folded;

    private AlignmentPosition indicatorAlignment;
    private IndicatorSortOrder indicatorSortOrder;

    /**
     * Boxed types here can stay null, unlike the primitive fields above, which default to zero or
     * false.
     */
    private Integer margin;
    private Point externalLabelPosition;

    private String backgroundColor;
    private String innerTextColor;
    private String borderColor;
    private Integer fontSize;
    private Integer borderWidth;
    private Boolean fontItalic;
    private Boolean fontBold;
    private Boolean fontUnderlined;
    private NodeLabel storedNodeLabel;

    /**
     * Meta information regarding the node.
     */
    private StoredMetaInformation storedMetaInformation;

    /**
     * Measurement values are held as strings rather than numbers.
     */
    private ModelType measurementModelType;
    private String indicator;
    private String variance;
    private String startValue;
    private String mean;
    private String meanStartValue;
}
