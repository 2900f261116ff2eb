/*
 * Read-only pair of a caption and a scale type for one model element that results are labelled by.
 */
package com.solrirel.license.client;

import com.solrirel.api.settings.ScaleType;

/**
 * An element of an estimated model that results are labelled by: a construct or an indicator.
 */
public interface Model {

	String getCaption();

	ScaleType getScaleType();
}
