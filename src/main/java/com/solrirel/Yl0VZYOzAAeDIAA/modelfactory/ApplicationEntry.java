/*
 * Serves as a ScaleModelFactory that takes its items and most model parts from a ModelGraph. The
 * graph's measured variables are the items. A ProcessAnalysisData is built by passing the caller's
 * raw data matrices, group maps, seeds and indicator metadata through unchanged, together with
 * latent, error, quadratic, moderation and measured-latent tables read from the graph. The
 * overload taking covariances, means and a case count always throws.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.SeedGenerator;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.client.ZentitleProvider;

import java.util.List;
import java.util.Map;

final class ApplicationEntry implements ScaleModelFactory
{
	@Override
	public List<Construct2> listItems(ModelGraph graph)
	{
		// The item list is exactly what the graph reports as measured variables, with no filtering
		// or reordering here.
		return graph.getMeasuredVariables();
	}

	@Override
	public DataModel createModel(ModelGraph graph, Matrix<String, Construct2> dataMatrix, Matrix<Construct2, String> reverseTable, Matrix<String, String> matrixWithPermittedValues, Map<CaseGroup, Matrix<String, Construct2>> groupData, Map<CaseGroup, Matrix<String, String>> groupStrings, ModelFileSettings settings, List<ZentitleProvider> indicatorMetadata, Map<SeedType, SeedGenerator> seeds)
	{
		// The argument order must match the ProcessAnalysisData constructor; getLatentGraph is
		// requested with true.
		return new ProcessAnalysisData(dataMatrix, matrixWithPermittedValues, groupData, groupStrings, seeds, reverseTable, indicatorMetadata,
				graph.getLatentGraph(true), graph.buildParameterSettings(), graph.getErrorLatentTable(), graph.getErrorMeasuredTable(),
				graph.getQuadraticEffects(), graph.getModerationEffects(), graph.getFilteredMeasuredLatentTable());
	}

	@Override
	public DataModel createModel(ModelGraph graph, ModelFileSettings settings, Matrix<Construct2, Construct2> covariances, Matrix<String, Construct2> means, int cases, Map<SeedType, SeedGenerator> seeds)
	{
		// Building from summary covariances and means always fails with LicenseArgumentException,
		// so this factory can only build from raw data.
		throw new LicenseArgumentException();
	}
}
