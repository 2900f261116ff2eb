/*
 * Scale types of a variable, with a short model tag, a translated description, the subset offered
 * for indicators and a case-insensitive lookup by name.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.Translation;

public enum ScaleType implements Settings {

    METRIC, BINARY, ORDINAL, CATEGORICAL, MIXED, NONE;

    /**
     * MIXED has no case here, so calling this on MIXED throws IllegalArgumentException.
     */
    public String getLetterToDisplayInModel() {
        switch (this) {
            case METRIC:
                return "MET";
            case BINARY:
                return "0|1";
            case ORDINAL:
                return "ORD";
            case CATEGORICAL:
                return "CAT";
            case NONE:
                return "TEXT";
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * MIXED falls to the default and gets an empty description.
     */
    public String getDescription() {
        switch (this) {
            case METRIC:
                return Translation.Scaletype_metric.translation();
            case BINARY:
                return Translation.Scaletype_binary.translation();
            case ORDINAL:
                return Translation.Scaletype_ordinal.translation();
            case CATEGORICAL:
                return Translation.Scaletype_categorical.translation();
            case NONE:
                return Translation.Scaletype_none.translation();
            default:
                return "";
        }
    }


    /**
     * Lists every type except MIXED, with NONE first; a new array is built on each call.
     */
    public static ScaleType[] forIndicatorScale(){
        return new ScaleType[] {
                ScaleType.NONE,
                ScaleType.METRIC,
                ScaleType.BINARY,
                ScaleType.ORDINAL,
                ScaleType.CATEGORICAL,
        };
    }

    /**
     * Matches ignoring case, so 'metric' finds METRIC; no match, including a null argument,
     * returns null.
     */
    public static ScaleType findByName(String scaleType){
        for (ScaleType type : ScaleType.values()) {
            if (type.name().equalsIgnoreCase(scaleType)) {
                return type;
            }
        }
        return null;
    }

}
