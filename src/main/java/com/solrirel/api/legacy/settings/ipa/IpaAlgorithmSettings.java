/*
 * Maps the XML settings for an importance-performance diagram through Simple XML annotations,
 * extending the shared algorithm settings; Lombok generates accessors, and equals and hashCode
 * also compare the superclass fields.
 */
package com.solrirel.api.legacy.settings.ipa;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Importance Performance diagram

 * @deprecated
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class IpaAlgorithmSettings extends AlgorithmSettings implements Settings {
    public static final String KEY = "ipa.settings";

    /**
     * Optional: when the ranges element is absent, the list stays null rather than empty.
     */
    @ElementList(name = "ranges", required = false, type = Range.class)
    private List<Range> ranges;

    @Attribute(name = "construct")
    private String construct;

    @Attribute(name = "depth")
    private IpaDepth depth = IpaDepth.ALLEXOGENOUS_LV;

}
