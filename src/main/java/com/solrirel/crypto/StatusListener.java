/*
 * Callback for status reports about a single store key or a whole store.
 */
package com.solrirel.crypto;

public interface StatusListener {
	void report(StoreKey key, Object status);


	void report(KeyValueStore store);
}
