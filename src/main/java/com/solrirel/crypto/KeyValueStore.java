package com.solrirel.crypto;

import java.util.Set;

public interface KeyValueStore {
    public void put(StoreKey key, Object value);

    public Set<StoreKey> keys();
}
