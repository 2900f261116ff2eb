/*
 * Supplies two records that meet the construct interfaces with fixed answers: every indicator is
 * metric, and every latent is a reflective mode A construct that is not formative. Ids and the
 * remaining details are always null. A record's only state is its caption, so two instances with
 * the same caption are equal and print as that caption.
 */
package com.solrirel;

import java.util.Set;
import java.util.UUID;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;

/**
 * The metric indicators and reflective (mode A) constructs that the algorithm tests build their
 * models of; each is known by its caption.
 */
public final class TestConstructs {

	/**
	 * Not instantiable; only the nested records are used.
	 */
	private TestConstructs() {
	}

	public record Indicator(String caption) implements Construct2 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		/**
		 * With a null id, two indicators can only be told apart by their captions through record
		 * equality.
		 */
		public UUID getId() { return null; }
		public ScaleInformation getScaleInformation() { return null; }
		public boolean isMetric() { return true; }
		public String getCaption() { return caption; }
		public String toString() { return caption; }
	}

	public record Latent(String caption) implements Construct3 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		public UUID getId() { return null; }
		/**
		 * No reliability, indicator model, construct type or indicator set is given; callers get
		 * null for each.
		 */
		public Double getReliability() { return null; }
		public AlgorithmMode getMeasurementModelWeightingMode() { return AlgorithmMode.MODE_A; }
		public boolean isFormative() { return false; }
		public VerificationContext getIndicatorModel() { return null; }
		public Hierarchy getConstructType() { return null; }
		public Set<Group2> getIndicators() { return null; }
		public String getCaption() { return caption; }
		public String toString() { return caption; }
	}
}
