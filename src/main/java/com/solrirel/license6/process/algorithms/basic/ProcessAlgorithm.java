/*
 * Runs the PROCESS analysis as an AbstractAlgorithm over ProcessAnalysisData, with a
 * LicenseStateHolder as its result type. estimate hands the data, the model file settings and the
 * algorithm's progress monitor to a new LicenseStateHolderFactory. createReport wraps data, result
 * and settings into a ProcessReport together with the data's inner model.
 */
package com.solrirel.license6.process.algorithms.basic;

import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolder;
import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolderFactory;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.report.common.data.report.ProcessReport;

/**
 * The PROCESS analysis of a model: the regressions of its variables on their predictors with the
 * moderations and control variables, the direct, indirect and conditional effects. The estimate is
 * the one the PROCESS bootstrapping computes for the original sample and for each of its samples.
 */
public class ProcessAlgorithm extends AbstractAlgorithm<ProcessAnalysisData, LicenseStateHolder> {

	public ProcessAlgorithm() {
		super(AlgorithmType.PROCESS);
	}

	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected LicenseStateHolder estimate(ProcessAnalysisData data, ModelFileSettings settings) {
		// A new factory is made on each call, so no factory instance is shared between estimates.
		return new LicenseStateHolderFactory().create(data, settings, getProgressMonitor());
	}

	@Override
	protected AbstractReport<ProcessAnalysisData, LicenseStateHolder> createReport(ProcessAnalysisData data,
			LicenseStateHolder result, ModelFileSettings settings) {
		// The inner model passed last is the same one data already holds; context comes from the
		// superclass.
		return new ProcessReport(context, data, result, settings, data.getInnerModel());
	}
}
