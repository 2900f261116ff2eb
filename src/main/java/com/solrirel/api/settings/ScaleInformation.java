/*
 * A scale type with optional minimum and maximum, plus checks of whether the scale fits numeric or
 * text values.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScaleInformation implements Settings {

    private ScaleType type;

    private Double minValue;

    private Double maxValue;

    /**
     * Passes once all three fields are set, whatever the type.
     */
    public boolean isOkForNumericValues(){
        return ObjectUtils.allNotNull(type, minValue, maxValue);
    }

    public boolean isOkForTextValues(){
        return type == ScaleType.NONE;
    }
}
