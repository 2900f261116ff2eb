package com.solrirel.licensing.actions;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.input.DragEvent;

/**
 * Container object combining a drag event and the drag content to transport
 * this information to other event handlers for further processing.
 */
public class DragPayload {

	private final DragEvent dragEvent;
	private final List<String> files;

	/**
	 * Stores the event and list as given; no copy is made.
	 */
	public DragPayload(DragEvent dragEvent, List<String> files) {
		this.dragEvent = dragEvent;
		this.files = files;
	}

	public DragEvent getDragEvent() {
		return dragEvent;
	}

	public List<String> getFiles() {
		return files;
	}

	/**
	 * Builds a new point from the event's x and y, relative to the node handling the event.
	 */
	public Point2D getPosition() {
		return new Point2D(dragEvent.getX(), dragEvent.getY());
	}

}
