package com.solrirel.license6;

/**
 * The result of an algorithm run, which its report is built from.
 */
public interface IndicatorModel {
}
