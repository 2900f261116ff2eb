/*
 * Presents n references to one value as a read-only list in constant space; AbstractList supplies
 * iteration and rejects changes, and RandomAccess marks get as cheap.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list that cannot be changed and may hold null elements; {@link Table} uses it for the row and
 * column headers of a table that has none (n times null).
 */
final class ImmutableList<E> extends AbstractList<E> implements RandomAccess {

	private final int size;

	private final E value;

	private ImmutableList(int size, E value) {
		if (size < 0) {
			throw new IllegalArgumentException("List size must not be negative: " + size);
		}
		this.size = size;
		this.value = value;
	}

	/**
	 * @return A list of <code>n</code> times <code>value</code> (which may be null).
	 */
	static <E> List<E> nCopies(int n, E value) {
		return new ImmutableList<>(n, value);
	}

	@Override
	public E get(int index) {
		// Checked here because no backing array exists whose own bounds would catch a bad index.
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds for length " + size);
		}
		return value;
	}

	@Override
	public int size() {
		return size;
	}
}
