/*
 * Declares what an estimated model needs from an indicator: its id, scale information and whether
 * it is metric, plus flags whose defaults describe a plain indicator that is manifest, shown, uses
 * the settings' weights, has no error term and reports no column name.
 */
package com.solrirel.license6;

import java.util.UUID;

import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.license.client.Model;

/**
 * An indicator (manifest variable) of a model being estimated: a column of the data. Indicators
 * sort by caption.
 */
public interface Construct2 extends Model, Comparable<Construct2> {

	UUID getId();

	ScaleInformation getScaleInformation();

	boolean isMetric();

	/**
	 * True for an indicator whose initial outer weight is always the default 1, whatever initial
	 * weights the settings give (an indicator the algorithm makes rather than one of the drawn
	 * model).
	 */
	default boolean usesDefaultWeight() {
		return false;
	}

	@Override
	default int compareTo(Construct2 other) {
		// Ordering is by caption alone, so two indicators with equal captions compare as 0 even
		// when their ids differ; a null caption on either side fails with a NullPointerException
		// from String.compareTo.
		return getCaption().compareTo(other.getCaption());
	}

	/**
	 * True for an indicator read from a column of the data; false for one the algorithm makes from
	 * others (interaction terms, copulas).
	 */
	default boolean isManifest() {
		return true;
	}

	/** True for an indicator left out of the results shown. */
	default boolean isHidden() {
		return false;
	}

	/** The name of the data column the indicator reads; null for an indicator the calculation made up. */
	default String getManifestName() {
		return null;
	}

	/** The error term of the indicator, or null when it has none. */
	default UserRating getErrorTerm() {
		return null;
	}
}
