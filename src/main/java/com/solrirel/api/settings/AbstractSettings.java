/*
 * Base for settings types whose subclasses each supply a three-string human-readable summary.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

import lombok.Data;

@Data
public abstract class AbstractSettings implements Settings {
    
    public abstract Triple<String, String, String> getHumanReadableSettings();
}
