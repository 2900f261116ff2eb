package com.solrirel.core.common;

import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * A real function of one real variable, as the root finder takes it.
 */
public interface RealFunction extends UnivariateFunction {
}
