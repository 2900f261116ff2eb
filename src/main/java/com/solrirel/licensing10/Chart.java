package com.solrirel.licensing10;

import com.solrirel.license6.IndicatorModel;

/**
 * The result of an ordinal PLS run.
 */
public class Chart implements IndicatorModel {
}
