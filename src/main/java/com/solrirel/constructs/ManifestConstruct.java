package com.solrirel.constructs;

/**
 * Marks the manifest variables (indicators, data columns and their composites) of a diagram read
 * from the old XML model files.
 */
public interface ManifestConstruct {
}
