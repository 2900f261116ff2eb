/*
 * Deprecated summary of a dataset, mapped to and from XML by the Simple XML framework, with Lombok
 * generating accessors, equals, hashCode and toString; it holds required counts plus optional
 * per-indicator entries, a correlation matrix and boxplots.
 */
package com.solrirel.api.legacy.settings;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;
import com.solrirel.api.matrix.CorrelationMatrix;

@Deprecated
@Root
@Data
public class DataInformation implements Settings {

    /**
     * All three counts are required attributes, so reading XML that lacks any of them fails.
     */
    @Attribute(name = "numberOfIndicators", required = true, empty = "0")
    private int numberOfIndicators;

    @Attribute(name = "numberOfCases", required = true, empty = "0")
    private int numberOfCases;

    @Attribute(name = "numberOfMissingValues", required = true, empty = "0")
    private int numberOfMissingValues;

    /**
     * Inline, so each entry sits directly under the root with no wrapping list element; when
     * absent from the XML the list stays null.
     */
    @ElementList(name = "indicatorInformation", type = IndicatorInformation.class, inline = true, required = false)
    private List<IndicatorInformation> indicatorInformation;

    @Element(name = "indicatorCorrelations", required = false)
    private CorrelationMatrix indicatorCorrelations;

    @ElementMap(name = "boxplots", keyType = String.class, valueType = String.class, inline = true, required = false)
    private Map<String, String> boxplots;
}
