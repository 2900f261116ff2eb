/*
 * Deprecated settings, lockable through the parent class, that choose how missing data is handled
 * and which groups are used, mapped by Simple XML onto optional attributes and an inline group
 * list.
 */
package com.solrirel.api.legacy.settings;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

@Deprecated
@Root(strict = false)
@Data
@EqualsAndHashCode(callSuper = true)
public class DataSettings extends LockableSettings implements Settings {

    /**
     * Stays NONE when the attribute is absent.
     */
    @Attribute(name = "algorithm", required = false)
    private MissingDataHandling algorithm = MissingDataHandling.NONE;

    @Attribute(name = "convergenceLevel", required = false, empty = "null")
    private int convergenceLevel;

    @ElementList(name = "selectedGroups", type = GroupSettings.class, inline = true, required = false)
    private Set<GroupSettings> selectedGroups;

    @Attribute(name = "skipCompleteDataset", required = false)
    private boolean skipCompleteDataset;

    @Attribute(name = "modelName", required = false, empty = "null")
    private String modelName;

    @Attribute(name = "weightingVector", required = false)
    private String weightingVector;

    /**
     * Not annotated, so it is never written to XML, yet it still takes part in equals and
     * hashCode.
     */
    private Set<GroupSettings> selectedGroupsProperty;

}
