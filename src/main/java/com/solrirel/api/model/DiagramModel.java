/*
 * A plain Lombok bean of boxed fields and lists, so any field may be null. Equality compares every
 * field, including the nodes and connections.
 */
package com.solrirel.api.model;

import java.util.List;

import com.solrirel.Settings;

import lombok.Data;

/**
 * A model file as it is stored (JSON): the settings of the model and its nodes and connections.
 * Boxed fields may be null in files written by older versions; the reader fills defaults.
 */
@Data
public class DiagramModel implements Settings {
	private SemModelType editorType;
	/**
	 * A Double, so a missing version reads as null rather than 0.
	 */
	private Double version;
	private Double zoom;
	/**
	 * The number of rows the indicator list shows.
	 */
	private Integer gridSize;
	/**
	 * Whether the labels of the elements are shown.
	 */
	private Boolean showSpecialMarkers;
	/**
	 * Whether the values of the elements are shown.
	 */
	private Boolean snapToGrid;
	private String nameInReport;
	private PathColorScheme themeType;
	private IndicatorSortOrder2 indicatorSortOrder;
	private IndicatorFilter indicatorFilter;
	/**
	 * Refers to the data file only by its id string.
	 */
	private String dataFileId;
	private String backgroundColor;
	private List<StoredNode> nodes;
	private List<StoredConnection> connections;
}
