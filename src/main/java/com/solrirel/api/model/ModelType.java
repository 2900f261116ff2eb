/*
 * Classifies a path model as formative, reflective or mixed. Helpers pick a type from indicator
 * counts, list the types with or without MIXED, give a localized description, and swap between the
 * two pure types.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.Translation;

public enum ModelType implements Settings {

    FORMATIVE,
    REFLECTIVE,
    // path model containing both reflective and formative indicator sets
    MIXED;    

    public static ModelType[] All() {
        return ModelType.values();
    }
    
    /**
     * Any positive formative count gives FORMATIVE or MIXED, depending on the reflective count.
     * For example, (3, 0) gives REFLECTIVE, (3, 2) gives MIXED, and (0, 0) or non-positive counts
     * give null.
     */
    public static ModelType determine(long reflective, long formative) {
        if (formative > 0) {
            return reflective > 0 ? MIXED : FORMATIVE;
        }
        return reflective > 0 ? REFLECTIVE : null;
    }

    /**
     * Builds a new array on each call, holding the two pure types in declaration order and leaving
     * out MIXED.
     */
    public static ModelType[] WithoutMixed() {
        return new ModelType[]{FORMATIVE, REFLECTIVE};
    }

    public String getDescription() {        
        return switch (this) {
            case FORMATIVE ->  Translation.PathmodelEditor_formative.translation();
            case REFLECTIVE ->  Translation.PathModelEditor_reflective.translation();
            case MIXED ->  Translation.PathModelEditor_mixed.translation();
            default -> null;
        };
    }

    /**
     * Toggles between reflective and formative; mixed stays mixed.
     */
    public ModelType invert() {
        return switch (this) {
            case FORMATIVE ->  ModelType.REFLECTIVE;
            case REFLECTIVE -> ModelType.FORMATIVE;
            case MIXED ->  ModelType.MIXED;
            default ->  throw new IllegalArgumentException();
        };
    }

}
