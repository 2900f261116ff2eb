/*
 * Runs the base PLS estimate, then corrects the result in place unless it is null or the run
 * should stop. The correction, in correctForAttenuation, rewrites the correlations, loadings and
 * path coefficients and recomputes the criteria. Reports come from an anonymous subclass of
 * AbstractPlsReportBuilder created with true as its first argument; PlsReport passes false.
 */
package com.solrirel.jarverify;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;

/**
 * Consistent PLS (PLSc): the PLS estimate corrected for attenuation. Each construct estimated in
 * mode A with two or more indicators gets its reliability rho_A; the construct correlations are
 * divided by the square roots of the reliabilities, the loadings become the weights scaled to
 * sqrt(rho_A) / w'w, and the path coefficients are estimated again from the corrected
 * correlations. The quality criteria are then derived from the corrected estimate.
 */
public class ModelFitAlgorithm extends PlsAlgorithm {

	public ModelFitAlgorithm() {
		super();
	}

	public ModelFitAlgorithm(final Weighting weighting, final com.solrirel.api.settings.BootstrappingMethod bootstrapOverride) {
		super(weighting, bootstrapOverride);
	}

	@Override
	protected IndicatorModel estimate(DataModel data, ModelFileSettings settings) {
		// The cast expects the base estimate to be LicenseServerSettings. A null result or a stop
		// request returns the value uncorrected.
		LicenseServerSettings result = (LicenseServerSettings) super.estimate(data, settings);
		if (result == null || !shouldContinue())
			return result;
		correctForAttenuation(result);
		return result;
	}

	@Override
	protected AbstractReport createReport(DataModel data, IndicatorModel result, ModelFileSettings settings) {
		return new AbstractPlsReportBuilder<LicenseServerSettings>(true, context, (WeightingModelReport) data,
				(LicenseServerSettings) result, settings) {
		};
	}

	/** Applies the consistency correction to the estimate in place. */
	static void correctForAttenuation(LicenseServerSettings result) {
		AdjacencyMatrix<Construct3> model = result.getModel();
		LoadingMatrix<Construct2, Construct3> blocks = result.getConstructIndicatorMap();
		List<Construct3> constructs = blocks.getColumnKeys();
		Matrix<Construct3, String> reliabilities = result.getCompositeReliabilityRhoA();
		int m = constructs.size();
		double[] rhoA = new double[m];
		// Constructs that fail isReflective get 1, which leaves their correlations unscaled and
		// skips their loadings below. Row j of the reliabilities is assumed to belong to column j
		// of the blocks.
		for (int j = 0; j < m; j++)
			rhoA[j] = isReflective(constructs.get(j), blocks.getPredecessors(j).length) ? reliabilities.get(j, 0) : 1;

		// construct correlations disattenuated
		Matrix<Construct3, Construct3> correlations = result.getConstructCorrelations().copy();
		// The diagonal is skipped and keeps its value. Example: a correlation of 0.42 with rho_A
		// values 0.81 and 0.64 becomes 0.42 / sqrt(0.5184) = 0.42 / 0.72 ≈ 0.583. A rho_A of 0
		// gives an infinite or NaN entry.
		for (int a = 0; a < m; a++)
			for (int b = 0; b < m; b++)
				if (a != b)
					correlations.set(a, b, correlations.get(a, b) / Math.sqrt(rhoA[a] * rhoA[b]));

		// consistent loadings of the reflective constructs
		Matrix<Construct2, Construct3> weights = result.getStandardizedOuterWeights();
		Matrix<Construct2, Construct3> loadings = result.getStandardizedOuterLoadings().copy();
		Matrix<Construct2, Construct3> rawLoadings = result.getOuterLoadings().copy();
		for (int j = 0; j < m; j++) {
			if (!isReflective(constructs.get(j), blocks.getPredecessors(j).length))
				continue;
			int[] block = blocks.getPredecessors(j);
			double ww = 0;
			for (int i : block)
				ww += weights.get(i, j) * weights.get(i, j);
			for (int i : block) {
				// Example: weights 0.6 and 0.5 give w'w = 0.61; with rho_A 0.81, the first loading
				// becomes 0.6 × 0.9 / 0.61 ≈ 0.885. The weights themselves are only read.
				double corrected = weights.get(i, j) * Math.sqrt(rhoA[j]) / ww;
				double old = loadings.get(i, j);
				loadings.set(i, j, corrected);
				// raw loadings are the standardized ones times the indicator's standard deviation
				if (old != 0)
					rawLoadings.set(i, j, rawLoadings.get(i, j) * corrected / old);
			}
		}

		// path coefficients from the corrected correlations
		Matrix<Construct3, Construct3> paths = result.getPathCoefficients().copy();
		// For each construct with predecessors, beta solves R_pp · beta = r_pj on the
		// disattenuated correlations. Example: two predecessors correlated 0.5, each correlated
		// 0.6 with j, give beta = 0.6 / 1.5 = 0.4 each.
		for (int j = 0; j < m; j++) {
			int[] predecessors = model.getRowIndices(j);
			if (predecessors.length == 0)
				continue;
			Matrix<Construct3, Construct3> r = correlations.selectRows(predecessors).selectColumns(predecessors);
			Matrix<Construct3, Construct3> rj = correlations.selectRows(predecessors).selectColumns(new int[] { j });
			Matrix<Construct3, Construct3> beta = r.solve(rj);
			// Only coefficients from a predecessor into j are overwritten; all others stay as
			// copied.
			for (int k = 0; k < predecessors.length; k++)
				paths.set(predecessors[k], j, beta.get(k, 0));
		}

		// The corrected matrices replace the stored ones only here, so every loop above read the
		// uncorrected estimate. computeQualityCriteria must follow these setters so that it sees
		// the corrected values.
		result.setConstructCorrelations(correlations);
		result.setStandardizedOuterLoadings(loadings);
		result.setOuterLoadings(rawLoadings);
		result.setPathCoefficients(paths);
		result.computeQualityCriteria();
	}

	/**
	 * A construct counts only with more than one indicator, when it is not formative, and when it
	 * is weighted in mode A or automatic mode. A single-indicator block is never corrected.
	 */
	private static boolean isReflective(Construct3 construct, int indicators) {
		return indicators > 1 && !construct.isFormative()
				&& (construct.getMeasurementModelWeightingMode() == AlgorithmMode.MODE_A
						|| construct.getMeasurementModelWeightingMode() == AlgorithmMode.AUTOMATIC);
	}
}
