/*
 * Lists the two interaction methods, multiply and residuals; marked deprecated.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;

/** Supported interaction methods. */
@Deprecated
public enum InteractionMethod implements Settings {
    MULTIPLY,
    RESIDUALS
}
