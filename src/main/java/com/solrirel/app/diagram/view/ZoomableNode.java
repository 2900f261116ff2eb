/*
 * Exposes the zoom level as a writable double property so a control can bind to it both ways.
 */
package com.solrirel.app.diagram.view;

import javafx.beans.property.DoubleProperty;

/**
 * A view whose content can be zoomed; a {@link com.solrirel.licensing.ZoomControl} placed in it
 * keeps its slider in two-way sync with the zoom level (1 = 100%).
 */
public interface ZoomableNode {

	DoubleProperty zoomLevelProperty();
}
