/*
 * Describes one entry of the ranges list, read from four XML attributes: an mv and an lv name with
 * min and max bounds; Lombok generates accessors and equality.
 */
package com.solrirel.api.legacy.settings.ipa;

import com.solrirel.Settings;

import lombok.Data;

import org.simpleframework.xml.Attribute;

/**
 * @deprecated
 */
@Deprecated
@Data
public class Range implements Settings {
    @Attribute(name = "mv")
    private String mv;

    @Attribute(name = "lv")
    private String lv;

    @Attribute(name = "min")
    private double min;

    @Attribute(name = "max")
    private double max;
}
