/*
 * Holds a PROCESS model's structure next to the data tables kept by its DataModel superclass. The
 * constructor passes the tables to DataModel, with the row count taken from the data matrix, and
 * stores the model parts as given. withTables builds a new instance over other tables and reuses
 * every structural part along with the inherited group tables, seeds, reverse table and extra
 * tables. withSampledRows uses withTables to build a resampled instance from a seed.
 */
package com.solrirel.license7;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.core.RandomSampler;
import com.solrirel.core.SeedGenerator;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.license6.ReportBuilderTarget;

/**
 * The data of a PROCESS model: the indicator data, the paths between the variables and their
 * indicators, the control
 * variables with the variables they act on and their indicators, the quadratic effects and the
 * moderations.
 */
public class ProcessAnalysisData extends DataModel {

	/**
	 * All model parts are final and stored without copying, so instances made by withTables share
	 * the same matrices and lists.
	 */
	private final AdjacencyMatrix<Construct3> innerModel;
	private final ParameterSettings modelSettings;
	private final LoadingMatrix<Construct2, Construct3> outerModel;
	private final LoadingMatrix<ReportBuilderTarget, Construct3> controlVariables;
	private final LoadingMatrix<Construct2, ReportBuilderTarget> controlIndicators;
	private final List<Hierarchy> quadraticEffects;
	private final List<Group2> moderationEffects;

	public ProcessAnalysisData(Matrix<String, Construct2> data, Matrix<String, String> stringTable,
			Map<CaseGroup, Matrix<String, Construct2>> groupData, Map<CaseGroup, Matrix<String, String>> groupStrings,
			Map<SeedType, SeedGenerator> seeds, Matrix<Construct2, String> reverseTable,
			List<ZentitleProvider> indicatorMetadata, AdjacencyMatrix<Construct3> innerModel, ParameterSettings modelSettings,
			LoadingMatrix<ReportBuilderTarget, Construct3> controlVariables,
			LoadingMatrix<Construct2, ReportBuilderTarget> controlIndicators, List<Hierarchy> quadraticEffects,
			List<Group2> moderationEffects, LoadingMatrix<Construct2, Construct3> outerModel) {
		// The two nulls fill DataModel slots this class never supplies; the row count is read from
		// data, so data must not be null.
		super(data, null, null, data.rows(), stringTable, groupData, groupStrings, seeds, reverseTable, indicatorMetadata);
		this.innerModel = innerModel;
		this.modelSettings = modelSettings;
		this.outerModel = outerModel;
		this.controlVariables = controlVariables;
		this.controlIndicators = controlIndicators;
		this.quadraticEffects = quadraticEffects;
		this.moderationEffects = moderationEffects;
	}

	/** The paths between the variables of the model. */
	public AdjacencyMatrix<Construct3> getInnerModel() {
		return innerModel;
	}

	/** The constraints and start values set on the model's variables and paths. */
	public ParameterSettings getModelSettings() {
		return modelSettings;
	}

	/** The indicators (rows) of each variable (columns). */
	public LoadingMatrix<Construct2, Construct3> getOuterModel() {
		return outerModel;
	}

	/** The control variables (rows) and the variables they act on (columns). */
	public LoadingMatrix<ReportBuilderTarget, Construct3> getIndicatorModel() {
		return controlVariables;
	}

	/** The indicators (rows) of each control variable (columns). */
	public LoadingMatrix<Construct2, ReportBuilderTarget> getControlIndicatorModel() {
		return controlIndicators;
	}

	public List<Hierarchy> getQuadraticEffects() {
		return quadraticEffects;
	}

	public List<Group2> getModerationEffects() {
		return moderationEffects;
	}

	/** The same model over other data rows. */
	public ProcessAnalysisData withTables(Matrix<String, Construct2> data, Matrix<String, String> stringTable) {
		// The inherited getters go back into the constructor by position: getTablesByType as
		// groupData, getStringTablesByType as groupStrings, getMagicIndicatorsByKey as seeds,
		// getReverseTable as reverseTable and getExtraTables as indicatorMetadata. The row count
		// is recomputed from the new data.
		return new ProcessAnalysisData(data, stringTable, getTablesByType(), getStringTablesByType(),
				getMagicIndicatorsByKey(), getReverseTable(), getExtraTables(), innerModel, modelSettings, controlVariables,
				controlIndicators, quadraticEffects, moderationEffects, outerModel);
	}

	/** The same model over the data rows a seeded sampler draws with replacement (a bootstrap sample). */
	public ProcessAnalysisData withSampledRows(long seed) {
		// The primary table's row count is passed to the sampler twice, and the same index array
		// selects rows from both tables, so data and strings stay row-aligned; with 3 rows,
		// indices such as {2, 0, 2} pick rows 2, 0 and 2 of each table.
		int rows = getPrimaryTable().rows();
		int[] drawn = RandomSampler.seededRandomInts(seed, rows, rows);
		Matrix<String, String> strings = getStringTable();
		// A missing string table stays null instead of being resampled.
		return withTables(getPrimaryTable().selectRows(drawn), strings == null ? null : strings.selectRows(drawn));
	}
}
