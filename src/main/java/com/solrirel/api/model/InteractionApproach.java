/*
 * Lists the interaction approaches as options with fixed numeric ids 1 to 3. Each approach maps to
 * a localized label, which serves as both its human-readable name and its toString.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

@Deprecated
public enum InteractionApproach implements IdentifiableOption, Settings{

    PRODUCT_INDICATOR_APPROACH(1),
    TWO_STAGE_APPROACH(2),
    ORTHOGONAL_APPROACH(3);

    /**
     * This stable id is returned by getId and matched by fromId. It is stored as a long although
     * the constructor takes an int.
     */
    private final long id;

    /**
     * Scans all constants linearly, and an id with no matching constant, such as 0 or 4, returns
     * null.
     */
    public static InteractionApproach fromId(long id) {
        for (InteractionApproach approach : InteractionApproach.values()) {
            if (id == approach.getId()) {
                return approach;
            }
        }
        return null;
    }

    private InteractionApproach(int id) {
        this.id = id;
    }

    @Override
    public Enum<?> getEnum() {
        return this;
    }

    @Override
    public String getHumanReadableName() {
        return getLabel().translation();
    }

    @Override
    public long getId() {
        return id;
    }

    public LocalizedMessage getLabel() {
        return switch (this) {
            case PRODUCT_INDICATOR_APPROACH -> Translation.ConfigurationDialog_product_indicator;
            case TWO_STAGE_APPROACH -> Translation.ConfigurationDialog_two_stage;
            case ORTHOGONAL_APPROACH -> Translation.ConfigurationDialog_orthogonalization;
            default -> null;
        };
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }
}
