package com.solrirel.license.core;

import com.solrirel.LicenseArgumentException;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum ReportType {
	GRAPHIC(true),
	FINAL(true),
	QUALITY(true),
	FIT(true),
	ALGORITHM(false),
	HISTOGRAM(false),
	MODEL_AND_DATA(false);

	private final boolean enabled;

	private ReportType(final boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return getLabel().translation();
	}

	public LocalizedMessage getLabel() {
		switch (this) {
		case ALGORITHM:
			return Translation.Report_interim_results;
		case HISTOGRAM:
			return Translation.Report_histograms;
		case FINAL:
			return Translation.Report_final_results;
		case GRAPHIC:
			return Translation.reporting_graphical;
		case QUALITY:
			return Translation.Report_quality_criteria;
		case FIT:
			return Translation.PlsAlgorithm_model_fit;
		case MODEL_AND_DATA:
			return Translation.Report_base_data;
		default:
			throw new LicenseArgumentException();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String toString() {
		return getLabel().translation();
	}

	public static ReportType parseOrDefault(String value) {
		try {
			return ReportType.valueOf(value);
		} catch (Throwable e) {
			// unknown or missing names fall back to FINAL
		}
		return FINAL;
	}
}
