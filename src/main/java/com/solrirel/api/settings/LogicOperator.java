/*
 * The two ways a group joins its terms, AND and OR, each with a translated label that also serves
 * as its string form.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum LogicOperator implements Settings {

    AND, OR;

    public LocalizedMessage getLabel() {
        switch (this) {
            case AND:
                return Translation.DataGroupDialog_AND;
            case OR:
                return Translation.DataGroupDialog_OR;
            default:
                throw new IllegalAccessError();
        }
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }

    /**
     * Maps by constant name via valueOf; null gives null, and a name with no match throws
     * IllegalArgumentException.
     */
    public static LogicOperator migrateFrom(com.solrirel.api.legacy.settings.GroupLogic legacy) {
        if (legacy != null) {
            return valueOf(legacy.name());
        }
        return null;
    }
}
