/*
 * Runs one model-estimation pass as a Callable. call delegates to computeResult, which narrows the
 * stored WeightingModelReport to sampleRows rows and passes it, with the settings and a no-op
 * progress reporter, to ModelFitAlgorithm when fastMode is set or to PlsAlgorithm otherwise. The
 * estimator each returns is cast to ConstructResult.
 */
package com.solrirel.bootstrap.interval;

import java.util.concurrent.Callable;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.ModelFitAlgorithm;
import com.solrirel.jarverify.PlsAlgorithm;

import lombok.AllArgsConstructor;

/**
 * The generated constructor takes fastMode, licenseStore, settings and sampleRows in field
 * declaration order, so reordering or adding fields changes its signature for every caller.
 */
@AllArgsConstructor
class LicenseCheckTask implements Callable<ConstructResult> {

    private boolean fastMode;

    private WeightingModelReport licenseStore;
    private ModelFileSettings settings;
    private long sampleRows;

	@Override
    public ConstructResult call() throws Exception {
        return computeResult();
    }

    public ConstructResult computeResult() throws Exception {
        // Sampling happens before the algorithm choice, so both branches see the same reduced
        // report.
        WeightingModelReport sampled = this.licenseStore.withSampledRows(sampleRows);
        return (ConstructResult) (fastMode ?
                new ModelFitAlgorithm().createStageEstimator(sampled, this.settings, com.solrirel.common.ProgressReporter.noOp()) :
                new PlsAlgorithm().createStageEstimator(sampled, this.settings, com.solrirel.common.ProgressReporter.noOp()));
    }
}
