/*
 * Finds the nearest match for a class by walking the JavaFX parent chain upward from an event's
 * target.
 */
package com.solrirel.client.ui.editor.bendpoint.util;

import javafx.event.Event;
import javafx.scene.Node;

/**
 * Finds what a mouse event on the editor canvas hit: the innermost node of the wanted type on the
 * way from the event's target up to the root.
 */
public final class EventLookup {

	private EventLookup() {
	}

	/**
	 * @return The target of the event or its nearest parent that is a <code>type</code>, or null
	 *         if there is none.
	 */
	public static <T> T find(Event event, Class<T> type) {
		Object target = event.getTarget();
		// Targets such as a Scene or a Window are not Nodes, so the walk is skipped for them.
		Node node = target instanceof Node ? (Node) target : null;
		while (node != null) {
			if (type.isInstance(node)) {
				return type.cast(node);
			}
			node = node.getParent();
		}
		// Reached when no node on the chain matched. A Node target was already checked in the
		// loop, so in practice only a non-Node target can still match here.
		return type.isInstance(target) ? type.cast(target) : null;
	}
}
