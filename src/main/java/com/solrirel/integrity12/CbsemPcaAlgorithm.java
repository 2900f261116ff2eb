/*
 * Runs principal component analyses for a SemAlgorithm. estimate first builds one indicator
 * correlation matrix, from the case rows when present and otherwise by rescaling the stored
 * covariance matrix. It analyses that matrix whole and the sub-matrix of each construct's
 * indicators, and wraps both in a Model. createReport hands that Model, the data and the settings
 * to a PcaReport.
 */
package com.solrirel.integrity12;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.integrity.check.PrincipalComponentAnalysis;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

/**
 * Principal component analysis of a CB-SEM model's indicators: of the correlation matrix of all
 * indicators, and of each construct's indicators (constructs with at least two).
 */
public class CbsemPcaAlgorithm extends AbstractAlgorithm<SemAlgorithm, Model> {

	public CbsemPcaAlgorithm() {
		super(AlgorithmType.CBSEM_PCA);
	}

	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected Model estimate(SemAlgorithm data, ModelFileSettings settings) {
		Matrix<Construct2, Construct2> correlations = correlations(data);
		Map<Construct3, PrincipalComponentAnalysis<Construct2, Construct2>> byConstruct = new LinkedHashMap<>();
		LoadingMatrix<Construct2, Construct3> loadings = data.getLoadings();
		// A construct's indicators are the rows loading on its column. A construct with fewer than
		// two gets no entry, and the LinkedHashMap keeps the others in loading-column order.
		for (int column = 0; column < loadings.columns(); column++) {
			int[] indicators = loadings.getPredecessors(column);
			if (indicators.length < 2)
				continue;
			int[] positions = new int[indicators.length];
			// Loading rows are mapped to correlation positions by indicator key, so the sub-matrix
			// does not depend on the loading matrix's row order.
			for (int i = 0; i < indicators.length; i++)
				positions[i] = correlations.rowIndex(loadings.getRowKey(indicators[i]));
			byConstruct.put(loadings.getColumnKey(column), new PrincipalComponentAnalysis<>(
					correlations.selectRows(positions).selectColumns(positions)));
		}
		return new Model(new PrincipalComponentAnalysis<>(correlations), byConstruct);
	}

	/** From the case rows, or else from the given covariance matrix. */
	Matrix<Construct2, Construct2> correlations(SemAlgorithm data) {
		if (data.getPrimaryTable() != null)
			return data.getPrimaryTable().correlationMatrix(context);
		// Each covariance is divided by the square roots of both diagonal variances: a covariance
		// of 3 between variances 4 and 9 becomes 3 / 6 = 0.5, and the diagonal becomes 1.
		Matrix<Construct2, Construct2> correlations = data.getPairTable().copy();
		double[] variances = correlations.diagonal();
		for (int i = 0; i < correlations.rows(); i++)
			for (int j = 0; j < correlations.columns(); j++)
				correlations.set(i, j, correlations.get(i, j) / Math.sqrt(variances[i] * variances[j]));
		return correlations;
	}

	@Override
	protected AbstractReport<SemAlgorithm, Model> createReport(SemAlgorithm data, Model result, ModelFileSettings settings) {
		return new PcaReport(context, data, result, settings);
	}
}
