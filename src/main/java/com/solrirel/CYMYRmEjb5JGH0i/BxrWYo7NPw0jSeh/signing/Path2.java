/*
 * Builds a path by appending nodes; equality, hashing and order come from the base class through
 * the arrow-joined name.
 */
package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A directed path through the model, node after node; its name is the nodes joined by arrows
 * ("A -> B -> C").
 */
public class Path2<T> extends LicenseStateHolder {

	private final List<T> nodes = new ArrayList<>();

	public void add(T node) {
		nodes.add(node);
	}

	public List<T> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	@Override
	protected String getName() {
		// Recomputed on each call, so adding a node changes equals and hashCode; nodes print
		// through String.valueOf, so a null node shows as the word null.
		return nodes.stream().map(String::valueOf).collect(Collectors.joining(" -> "));
	}

	@Override
	public String toString() {
		return getName();
	}
}
