package com.solrirel.ordbootstrapping.ui;

import com.solrirel.license6.IndicatorModel;

/**
 * The result of an ordinal bootstrapping run.
 */
public class OrdBootstrappingSettings implements IndicatorModel {
}
