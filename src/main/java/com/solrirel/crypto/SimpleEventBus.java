/*
 * Passes values keyed by StoreKey to every registered KeyValueStore that lists that key, and is
 * reached as the StatusListener returned by getInstance. Stores register through
 * report(KeyValueStore) and are held by weak references. Each report(key, value) first drops
 * references whose store was collected, then delivers to the rest in registration order.
 */
package com.solrirel.crypto;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SimpleEventBus implements StatusListener {

    /**
     * Registration order is delivery order; cleared entries are removed only inside report(key,
     * value).
     */
    private List<WeakReference<KeyValueStore>> listeners = new ArrayList<>();

    private static StatusListener instance = new SimpleEventBus();

    public static StatusListener getInstance(){
        return instance;
    }

    private SimpleEventBus() {
    }

    @Override
    synchronized public void report(StoreKey key, Object value) {

        // The cleared references are gathered first and removed afterwards, so the list is never
        // changed while it is being streamed.
        List<WeakReference<KeyValueStore>> garbageCollected = listeners.stream()
                .filter(listener -> listener.get() == null)
                .collect(Collectors.toList());

        listeners.removeAll(garbageCollected);

        // A store can be collected after the pruning above, so cleared references are skipped
        // again here.
        listeners.stream()
                .map(Reference::get)
                .filter(Objects::nonNull)
                .forEach(listener -> {
                    // Only stores that declare this key receive the value.
                    if (listener.keys().contains(key)) {
                        listener.put(key, value);
                    }
                });
    }


    @Override
    public void report(KeyValueStore listener) {
        // Held weakly, so registering never keeps a store alive. Registering the same store twice
        // makes it receive each value twice.
        listeners.add(new WeakReference<>(listener));
    }
}
