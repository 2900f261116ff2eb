/*
 * Lets an option enum expose itself, a translated display name and a numeric id used for lookup.
 */
package com.solrirel.api.model;

public interface IdentifiableOption {

    public Enum<?> getEnum();

    public String getHumanReadableName();

    public long getId();
}
