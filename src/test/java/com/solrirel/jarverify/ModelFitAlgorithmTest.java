/*
 * Checks consistent PLS by recomputing its correction from the plain PLS estimate of the same
 * generated model. The test first computes rho_A for each construct from the standardized weights
 * and the indicator correlations. From these it derives the loadings, the corrected construct
 * correlations, the two paths into C and the R square of C. Both algorithms run on one model with
 * default settings, so the expected values depend only on the correction.
 */
package com.solrirel.jarverify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.WeightingModelReport;

/**
 * Consistent PLS against the PLS estimate of the same data, corrected here from the definitions:
 * rho_A = (w'w)^2 w'(S - diag S)w / w'(ww' - diag ww')w, construct correlations divided by
 * sqrt(rho_A rho_A), loadings w sqrt(rho_A) / w'w, paths by least squares on the corrected
 * correlations.
 */
class ModelFitAlgorithmTest {

	@Test
	void theEstimateIsThePlsEstimateCorrectedForAttenuation() {
		WeightingModelReport model = SmallPlsModel.create(200, 3, 5);
		ModelFileSettings settings = new ModelFileSettings();
		LicenseServerSettings pls = (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(model, settings, ProgressReporter.noOp());
		LicenseServerSettings plsc = (LicenseServerSettings) new ModelFitAlgorithm().createStageEstimator(model, settings, ProgressReporter.noOp());

		double[] rhoA = new double[3];
		// Block j holds indicators 3j to 3j + 2 and loads only on construct j.
		for (int j = 0; j < 3; j++) {
			double ww = 0, numerator = 0, denominator = 0;
			for (int a = 0; a < 3; a++) {
				double wa = pls.getStandardizedOuterWeights().get(3 * j + a, j);
				ww += wa * wa;
				for (int b = 0; b < 3; b++) {
					// Only off-diagonal terms are summed, so the numerator is w'(S - diag S)w and
					// the denominator is w'(ww' - diag ww')w.
					if (a == b)
						continue;
					double wb = pls.getStandardizedOuterWeights().get(3 * j + b, j);
					numerator += wa * pls.getIndicatorCorrelations().get(3 * j + a, 3 * j + b) * wb;
					denominator += wa * wa * wb * wb;
				}
			}
			rhoA[j] = ww * ww * numerator / denominator;
			for (int a = 0; a < 3; a++)
				assertEquals(pls.getStandardizedOuterWeights().get(3 * j + a, j) * Math.sqrt(rhoA[j]) / ww,
						plsc.getStandardizedOuterLoadings().get(3 * j + a, j), 1e-9);
		}
		double[][] r = new double[3][3];
		for (int a = 0; a < 3; a++)
			for (int b = 0; b < 3; b++)
				r[a][b] = a == b ? 1 : pls.getConstructCorrelations().get(a, b) / Math.sqrt(rhoA[a] * rhoA[b]);
		// B has A as its only predictor, so the path A -> B equals their corrected correlation.
		assertEquals(r[0][1], plsc.getPathCoefficients().get(0, 1), 1e-9);
		// C on A and B: solve the 2x2 normal equations
		double det = 1 - r[0][1] * r[0][1];
		double ac = (r[0][2] - r[0][1] * r[1][2]) / det;
		double bc = (r[1][2] - r[0][1] * r[0][2]) / det;
		assertEquals(ac, plsc.getPathCoefficients().get(0, 2), 1e-9);
		assertEquals(bc, plsc.getPathCoefficients().get(1, 2), 1e-9);
		// The R square is each path times its predictor's correlation with C, summed.
		assertEquals(ac * r[0][2] + bc * r[1][2], plsc.getRSquare().get(2, 0), 1e-9);
	}
}
