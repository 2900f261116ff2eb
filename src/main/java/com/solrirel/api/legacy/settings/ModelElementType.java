/*
 * Deprecated settings enum tagging which kind of model element something is.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum ModelElementType implements Settings {

    INNER_MODEL,
    OUTER_MODEL,
    CONSTRUCT,
    INDICICATOR,
    DEPENDENT,
    INDEPENDENT

}
