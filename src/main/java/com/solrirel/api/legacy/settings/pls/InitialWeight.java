/*
 * Deprecated initial weight bound to the XML attributes mv, lv and weight; any weight other than
 * 1.0 makes migrate pick INDIVIDUAL.
 */
package com.solrirel.api.legacy.settings.pls;

import com.solrirel.Settings;

import lombok.Data;

import org.simpleframework.xml.Attribute;

@Data
@Deprecated
public class InitialWeight implements Settings {
    @Attribute(name = "mv")
    private String mv;

    @Attribute(name = "lv")
    private String lv;

    @Attribute(name = "weight")
    private double weight;
}
