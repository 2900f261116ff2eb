package com.solrirel.core;

import java.util.Random;

import com.solrirel.api.settings.bootstrapping.SeedType;

public class SeedGenerator {

    private long seed;
    private SeedType seedType;

    public SeedGenerator(SeedType seedType) {
        this.seedType = seedType;
        this.seed = baseSeed(seedType);
    }

    private long baseSeed(SeedType seedType) {
        return switch (seedType) {
            case RANDOM -> System.nanoTime() + Thread.currentThread().getId();
            case FIXED -> 295948L;
            default -> throw new IllegalArgumentException("Unexpected value: " + seedType);
        };
    }

    private Random createRandom(int offset) {
        return switch (seedType) {
            case RANDOM -> new Random(seed);
            case FIXED -> new Random(seed + offset);
            default -> throw new IllegalArgumentException("Unexpected value: " + seedType);
        };
    }

    public long[] nextLongs(int n) {
        Random random = createRandom(n);
        long[] longs = new long[n];
        for (int i = 0; i < longs.length; i++) {
            longs[i] = random.nextLong();
        }
        return longs;
    }
}
