/*
 * Maps a model graph onto ModelData for GSCA. The items are the row keys of the filtered
 * measured-latent table. The raw-data call passes the data, string tables, per-group tables, seeds
 * and indicator metadata through unchanged, adding the graph's latent reachability, copulas,
 * quadratic and moderation effects. The covariance call always throws.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.List;
import java.util.Map;

import com.solrirel.LicenseArgumentException;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.core.SeedGenerator;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;

/**
 * Factory for GSCA models: builds {@link ModelData} from the constructs, the paths between them
 * and the indicators of each, as the PLS factory does. GSCA estimates from raw data, so the
 * covariance variant is rejected.
 */
final class GscaModelFactory implements ScaleModelFactory {

	/** The indicators of the model's constructs, whose data columns the estimate reads. */
	@Override
	public List<Construct2> listItems(ModelGraph graph) {
		return graph.getFilteredMeasuredLatentTable().getRowKeys();
	}

	@Override
	public DataModel createModel(ModelGraph graph, Matrix<String, Construct2> data, Matrix<Construct2, String> reverseTable,
			Matrix<String, String> stringTable, Map<CaseGroup, Matrix<String, Construct2>> groupData,
			Map<CaseGroup, Matrix<String, String>> groupStrings, ModelFileSettings settings,
			List<ZentitleProvider> indicatorMetadata, Map<SeedType, SeedGenerator> seeds) {
		// The case count is the data's row count, so every row counts as one case.
		return new ModelData(data, null, null, data.rows(), stringTable, groupData, groupStrings, seeds, reverseTable,
				indicatorMetadata, graph.getLatentReachability(), graph.getFilteredMeasuredLatentTable(), graph.getCopulas(),
				graph.getQuadraticEffects(), graph.getModerationEffects());
	}

	@Override
	public DataModel createModel(ModelGraph graph, ModelFileSettings settings, Matrix<Construct2, Construct2> covariances,
			Matrix<String, Construct2> means, int cases, Map<SeedType, SeedGenerator> seeds) {
		// Always throws; no model is built from covariances and means.
		throw new LicenseArgumentException();
	}
}
