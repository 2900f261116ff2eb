/*
 * Bundles what a CB-SEM estimation reads. The data-side arguments pass unchanged to DataModel. The
 * structural parts are kept in final fields, set once in the constructor and handed out by
 * getters. The last three getters only rename the superclass's table accessors, so
 * getConstructIndex, getDefaultMatrix and getFallbackMatrix return the same objects as
 * getPrimaryTable, getPairTable and getSecondaryTable.
 */
package com.solrirel.integrity11;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.core.SeedGenerator;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.Group2;
import com.solrirel.license6.ParameterSettings;

/**
 * The data of a CB-SEM model: the data (case rows, or a covariance matrix with means and the
 * case count) and the model's structure: paths between latent variables, loadings, the
 * correlations between latent variables and between indicators, the correlations of their error
 * terms, and the moderation groups.
 */
public class SemAlgorithm extends DataModel {

	private final ParameterSettings parameterSettings;
	private final AdjacencyMatrix<Construct3> adjacency;
	private final AdjacencyMatrix<Construct3> matrixA;
	private final AdjacencyMatrix<Construct3> matrixB;
	private final LoadingMatrix<Construct2, Construct3> loadings;
	private final AdjacencyMatrix<Construct2> pointsA;
	private final AdjacencyMatrix<Construct2> pointsB;
	private final List<Group2> groups;

	/**
	 * The structural arguments are stored by reference, so later changes the caller makes to them
	 * show through the getters.
	 */
	public SemAlgorithm(Matrix<String, Construct2> data, Matrix<Construct2, Construct2> covariances,
			Matrix<String, Construct2> means, int cases, Matrix<String, String> stringTable,
			Map<CaseGroup, Matrix<String, Construct2>> dataByGroup,
			Map<CaseGroup, Matrix<String, String>> stringTablesByGroup, Map<SeedType, SeedGenerator> seedGenerators,
			Matrix<Construct2, String> latentConstructs, List<ZentitleProvider> indicatorItems,
			ParameterSettings parameterSettings, AdjacencyMatrix<Construct3> paths,
			AdjacencyMatrix<Construct3> latentCorrelations, AdjacencyMatrix<Construct3> latentErrorCorrelations,
			LoadingMatrix<Construct2, Construct3> loadings, AdjacencyMatrix<Construct2> indicatorCorrelations,
			AdjacencyMatrix<Construct2> indicatorErrorCorrelations, List<Group2> moderationGroups) {
		// Data, covariances, means, case count, string table, per-group tables, seed generators,
		// latent constructs and indicator items all belong to DataModel and are read back through
		// its getters.
		super(data, covariances, means, cases, stringTable, dataByGroup, stringTablesByGroup, seedGenerators,
				latentConstructs, indicatorItems);
		this.parameterSettings = parameterSettings;
		this.adjacency = paths;
		// The arguments land in differently named fields: latentCorrelations in matrixA,
		// latentErrorCorrelations in matrixB, indicatorCorrelations in pointsA and
		// indicatorErrorCorrelations in pointsB. The getters keep the field names.
		this.matrixA = latentCorrelations;
		this.matrixB = latentErrorCorrelations;
		this.loadings = loadings;
		this.pointsA = indicatorCorrelations;
		this.pointsB = indicatorErrorCorrelations;
		this.groups = moderationGroups;
	}

	/** Start values and constraints of the model's parameters. */
	public ParameterSettings getParameterSettings() {
		return parameterSettings;
	}

	/** Paths between latent variables. */
	public AdjacencyMatrix<Construct3> getAdjacency() {
		return adjacency;
	}

	/** Which indicators load on which latent variables. */
	public LoadingMatrix<Construct2, Construct3> getLoadings() {
		return loadings;
	}

	/** Correlations between latent variables. */
	public AdjacencyMatrix<Construct3> getMatrixA() {
		return matrixA;
	}

	/** Correlations between indicators. */
	public AdjacencyMatrix<Construct2> getPointsA() {
		return pointsA;
	}

	/** Correlations between the error terms of latent variables. */
	public AdjacencyMatrix<Construct3> getMatrixB() {
		return matrixB;
	}

	/** Correlations between the error terms of indicators. */
	public AdjacencyMatrix<Construct2> getPointsB() {
		return pointsB;
	}

	/** The moderation groups, each adding product indicators. */
	public List<Group2> getGroups() {
		return groups;
	}

	/** One row per case, one column per indicator; null when the model runs on a covariance matrix. */
	public Matrix<String, Construct2> getConstructIndex() {
		// Same object as getPrimaryTable. A null here is what sends CbsemPcaAlgorithm, through
		// getPrimaryTable, to the covariance matrix instead.
		return getPrimaryTable();
	}

	/** The indicators' covariance matrix, when there are no case rows. */
	public Matrix<Construct2, Construct2> getDefaultMatrix() {
		return getPairTable();
	}

	/** The indicators' means (one row), when there are no case rows. */
	public Matrix<String, Construct2> getFallbackMatrix() {
		return getSecondaryTable();
	}
}
