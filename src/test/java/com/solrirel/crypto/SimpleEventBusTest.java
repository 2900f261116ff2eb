/*
 * Checks that SimpleEventBus delivers an event only to stores subscribed to its key. report with a
 * store subscribes it for the keys the store returns, and report with a key and a value publishes.
 */
package com.solrirel.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SimpleEventBusTest {

	/**
	 * Records every value put into it and subscribes for a fixed set of keys.
	 */
	private static final class Recorder implements KeyValueStore {
		private final Set<StoreKey> keys;
		private final List<Object> received = new ArrayList<>();

		Recorder(StoreKey... keys) {
			this.keys = Set.of(keys);
		}

		@Override
		public void put(StoreKey key, Object value) {
			received.add(value);
		}

		@Override
		public Set<StoreKey> keys() {
			return keys;
		}
	}

	@Test
	void anEventReachesOnlyTheSubscribersOfItsKey() {
		Recorder explorer = new Recorder(StoreKey.RESOURCE_ADDED, StoreKey.RESOURCE_RENAMED);
		Recorder report = new Recorder(StoreKey.NUMBER_FORMAT_PREFERENCES_UPDATED);
		StatusListener bus = SimpleEventBus.getInstance();
		bus.report(explorer);
		bus.report(report);

		bus.report(StoreKey.RESOURCE_ADDED, "data.csv");

		assertEquals(List.of("data.csv"), explorer.received);
		// The report recorder listens to another key and so receives nothing.
		assertEquals(List.of(), report.received);
	}
}
