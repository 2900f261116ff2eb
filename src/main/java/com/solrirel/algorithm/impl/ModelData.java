/*
 * Wraps WeightingModelReport for GSCA models. The constructor passes every argument through, and
 * the inner and outer models are exposed under their GSCA names. withTables builds a new ModelData
 * around other primary and string tables. It reuses every other table and model from this instance
 * and takes the row count from the new primary table. withSampledRows narrows the superclass
 * result to ModelData.
 */
package com.solrirel.algorithm.impl;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.core.SeedGenerator;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;

/**
 * The data of a GSCA model: the indicator data with the paths between the constructs (the inner
 * model) and the links of the indicators to the constructs (the outer model).
 */
public class ModelData extends WeightingModelReport {

	public ModelData(Matrix<String, Construct2> primaryTable, Matrix<Construct2, Construct2> pairTable,
			Matrix<String, Construct2> secondaryTable, int rows, Matrix<String, String> stringTable,
			Map<CaseGroup, Matrix<String, Construct2>> tablesByType,
			Map<CaseGroup, Matrix<String, String>> stringTablesByType, Map<SeedType, SeedGenerator> seeds,
			Matrix<Construct2, String> reverseTable, List<ZentitleProvider> extraTables,
			AdjacencyMatrix<Construct3> innerModel, LoadingMatrix<Construct2, Construct3> outerModel,
			List<VerificationContext> paths, List<Hierarchy> hierarchies, List<Group2> groups) {
		super(primaryTable, pairTable, secondaryTable, rows, stringTable, tablesByType, stringTablesByType, seeds,
				reverseTable, extraTables, innerModel, outerModel, paths, hierarchies, groups);
	}

	/** The paths between the constructs. */
	public AdjacencyMatrix<Construct3> getInnerModel() {
		// The inner model is held as the superclass's construct table.
		return getConstructTable();
	}

	/** The indicators of each construct (1: reflective, -1: formative). */
	public LoadingMatrix<Construct2, Construct3> getOuterModel() {
		// The outer model is held as the superclass's construct–indicator map.
		return getConstructIndicatorMap();
	}

	/** The same model over other data rows (a bootstrap sample), as GSCA data. */
	@Override
	public ModelData withTables(Matrix<String, Construct2> primary, Matrix<String, String> stringTable) {
		// The row count comes from the new primary table, so a sample keeps its own size;
		// getMagicIndicatorsByKey fills the seeds argument of the constructor.
		return new ModelData(primary, getPairTable(), getSecondaryTable(), primary.rows(), stringTable, getTablesByType(),
				getStringTablesByType(), getMagicIndicatorsByKey(), getReverseTable(), getExtraTables(), getInnerModel(),
				getOuterModel(), getPaths(), getHierarchies(), getGroups());
	}

	@Override
	public ModelData withSampledRows(long seed) {
		// The cast lets callers keep the GSCA accessors on the sampled data.
		return (ModelData) super.withSampledRows(seed);
	}
}
