package com.solrirel.constructs;

/**
 * Marks the latent variables (constructs) of a diagram read from the old XML model files.
 */
public interface LatentConstruct {
}
