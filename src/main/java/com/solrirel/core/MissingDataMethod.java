package com.solrirel.core;

public enum MissingDataMethod {
    DEFAULT,

    PAIRWISE,

    PAIRWISE_WEIGHTED,

    WEIGHTED
}
