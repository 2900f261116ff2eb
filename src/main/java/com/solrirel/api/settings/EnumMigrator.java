package com.solrirel.api.settings;

import com.solrirel.Settings;

/**
 * Static helpers for mapping enum constants between two enumerations by constant name.
 */
public class EnumMigrator implements Settings {

    /**
     * Get the enum constant in an enumeration which has the same name as a constant in another, identifying by the name of the constant
     **/
    public static <E extends Enum, F extends Enum> E migrateEnum(Class<E> enumeration, F constant) {
        // A null constant, or one whose name has no exact, case-sensitive match, yields null.
        if (constant != null) {
            for (E legacy : enumeration.getEnumConstants()) {
                if (legacy.name().equals(constant.name())) {
                    return legacy;
                }
            }
        }
        return null;
    }
}
