package com.solrirel.core;

import com.solrirel.gui.model.model.ReportRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a calculation as the model editor keeps it: the request with its reports, and
 * whether the calculation reruns when the model changes.
 */
@Getter
@AllArgsConstructor
public class CalculationResult {
	private final ReportRequest request;
	private final boolean autoRerun;
}
