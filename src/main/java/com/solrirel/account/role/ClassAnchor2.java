package com.solrirel.account.role;

import lombok.Builder;
import lombok.ToString;

/**
 * The usage report of one installation: its machine id, the language it runs in and the program
 * version.
 */
@Builder
@ToString
public final class ClassAnchor2 {
    private final String product;
    private final String language;
    private final String version;
}
