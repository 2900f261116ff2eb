/*
 * Wraps an ordered list of source constructs as a value object, so two interaction terms built
 * from the same sources in the same order compare equal.
 */
package com.solrirel.license6;

import java.util.List;

/**
 * The source constructs an interaction term is built from.
 */
public final class Sources {

	private Sources() {
	}

	/** The sources in the order given; the interaction's caption joins them in this order. */
	public static <T> Source<T> combine(List<T> items) {
		// List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
		// reach the source, and it rejects null elements.
		return new Source<>(List.copyOf(items));
	}

	@SafeVarargs
	public static <T> Source<T> combine(T... items) {
		return combine(List.of(items));
	}

	public static final class Source<T> {
		private final List<T> items;

		private Source(List<T> items) {
			this.items = items;
		}

		public List<T> getItems() {
			return items;
		}

		@Override
		public boolean equals(Object other) {
			// Equality follows the list, including its order, so the same sources in another order
			// differ.
			return other instanceof Source && items.equals(((Source<?>) other).items);
		}

		@Override
		public int hashCode() {
			return items.hashCode();
		}
	}
}
