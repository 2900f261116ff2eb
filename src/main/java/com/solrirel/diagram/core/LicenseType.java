package com.solrirel.diagram.core;

import lombok.AllArgsConstructor;

/**
 * Enumeration of the different license mechanisms.
 */
@AllArgsConstructor
public enum LicenseType {
    ZENTITLE,
    L4J,
    NONE

}
