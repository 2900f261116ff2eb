/*
 * Runs principal component analyses for a PLS model from one correlation matrix: first over all
 * indicators as a single step, then over each construct's block cut from that matrix. correlations
 * takes them from the data table, or normalizes the given covariance matrix when there is no data
 * table. Results for all indicators and per construct go into PlsPcaParameters for the report.
 */
package com.solrirel.license6.pls.algorithms.pca;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.MatrixOps;
import com.solrirel.integrity.check.PlsPcaParameters;
import com.solrirel.integrity.check.PlsPcaVariableReport;
import com.solrirel.integrity.check.PrincipalComponentAnalysis;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.licensing9.Translation;

/**
 * Principal component analysis of the indicators of a PLS model: one of all indicators and one
 * of each construct's block, each from the indicators' correlation matrix.
 */
public class PcaAlgorithm extends AbstractAlgorithm<WeightingModelReport, PlsPcaParameters> {

	public PcaAlgorithm() {
		super(AlgorithmType.PLS_PCA);
	}

	@Override
	protected void releaseResources() {
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected PlsPcaParameters estimate(WeightingModelReport data, ModelFileSettings settings) {
		Matrix<Construct2, Construct2> correlations = correlations(data);
		LoadingMatrix<Construct2, Construct3> blocks = data.getConstructIndicatorMap();
		List<Construct3> constructs = blocks.getColumnKeys();
		Map<Construct3, PrincipalComponentAnalysis<Construct2, Construct2>> byConstruct = new LinkedHashMap<>();
		// A one-element array lets the lambda passed to runStep store its result, as a local
		// variable it captures must be effectively final.
		PrincipalComponentAnalysis<Construct2, Construct2>[] all = new PrincipalComponentAnalysis[1];
		runStep(Translation.PcaAlgorithm_all_variables, () -> all[0] = new PrincipalComponentAnalysis<>(correlations));
		// The cancel flag is checked before every construct, so a cancelled run stops between
		// blocks.
		for (int j = 0; j < constructs.size() && shouldContinue(); j++) {
			int[] block = blocks.getPredecessors(j);
			// Constructs without indicators get no entry; the LinkedHashMap keeps the others in
			// column order.
			if (block.length == 0)
				continue;
			byConstruct.put(constructs.get(j),
					new PrincipalComponentAnalysis<>(correlations.selectRows(block).selectColumns(block)));
		}
		// Cancelled runs return null rather than a partial result.
		return shouldContinue() ? new PlsPcaParameters(all[0], byConstruct) : null;
	}

	/** The indicators' correlations: from the data, or from the covariance matrix given as input. */
	private Matrix<Construct2, Construct2> correlations(WeightingModelReport data) {
		if (data.getPrimaryTable() != null)
			return data.getPrimaryTable().correlationMatrix(context);
		return MatrixOps.normalize(data.getPairTable(), context);
	}

	@Override
	protected AbstractReport<WeightingModelReport, PlsPcaParameters> createReport(WeightingModelReport data,
			PlsPcaParameters result, ModelFileSettings settings) {
		return new PlsPcaVariableReport(context, data, result, settings);
	}
}
