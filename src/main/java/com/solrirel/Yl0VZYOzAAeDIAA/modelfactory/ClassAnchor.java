/*
 * Turns a model graph into a regression Dataset in three steps: pick the dependent node, collect
 * the nodes with an edge into it, then widen the data matrix by one column per copula of the graph
 * and append that column as a further independent. The copula loop rebuilds the matrix and grows
 * the independents list on each pass, so later copulas see the columns of earlier ones. The
 * covariance entry point throws on every call.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.SeedGenerator;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.CopulaBuilder;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.MagicIndicator;
import com.solrirel.client.ZentitleProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Factory for regression models: builds a Dataset whose dependent variable is the one variable the
 * arrows of the model point to, and whose independent variables are the variables pointing to it.
 * Regression needs raw data, so the covariance variant is always rejected.
 */
final class ClassAnchor implements ScaleModelFactory
{
	@Override
	public List<Construct2> listItems(ModelGraph graph)
	{
		return graph.getMeasuredGraph().getNodes();
	}

	@Override
	public DataModel createModel(ModelGraph graph, Matrix<String, Construct2> dataMatrix, Matrix<Construct2, String> reverseTable, Matrix<String, String> matrixWithPermittedValues, Map<CaseGroup, Matrix<String, Construct2>> groupData, Map<CaseGroup, Matrix<String, String>> groupStrings, ModelFileSettings settings, List<ZentitleProvider> indicatorMetadata, Map<SeedType, SeedGenerator> seeds)
	{
		AdjacencyMatrix<Construct2> arrows = graph.getMeasuredGraph();
		List<Construct2> variables = arrows.getNodes();
		// Takes the first node, in node order, that is the target of at least one edge. A graph
		// without edges throws LicenseArgumentException. If several nodes have incoming edges,
		// only the first one found becomes dependent.
		Construct2 dependent = variables.stream()
				.filter(target -> variables.stream().anyMatch(source -> arrows.hasEdge(source, target)))
				.findFirst()
				.orElseThrow(LicenseArgumentException::new);
		// Nodes with an edge into the dependent, in node order; the copula loop below appends to
		// this list.
		List<Construct2> independents = variables.stream()
				.filter(source -> arrows.hasEdge(source, dependent))
				.collect(Collectors.toList());
		// each Gaussian copula adds its term (the normal quantiles of its regressor's empirical
		// distribution) as a regressor
		for (VerificationContext copula : graph.getCopulas()) {
			// With the setting on, the binary columns are the independent columns with exactly two
			// distinct values; with it off, an empty list goes to copulaTerm.
			List<double[]> binary = settings.getMultipleRegressionAlgorithmSettings().isVaryCopulaByBinaryCategories()
					? independents.stream().map(dataMatrix::getColumn).filter(c -> Arrays.stream(c).distinct().count() == 2).toList()
					: List.of();
			double[] term = CopulaBuilder.copulaTerm(dataMatrix.getColumn(copula.getSourceIndicator()), binary);
			List<Construct2> columns = new ArrayList<>(dataMatrix.getColumnKeys());
			columns.add(MagicIndicator.create(copula));
			// The existing values are copied unchanged and the term is written after them.
			// Example: 100 rows and 3 columns copy 300 values, and the term fills indices 300 to
			// 399 under the new fourth column key.
			double[] values = Arrays.copyOf(dataMatrix.values(), dataMatrix.rows() * columns.size());
			System.arraycopy(term, 0, values, dataMatrix.values().length, term.length);
			dataMatrix = new Matrix<>(dataMatrix.getRowKeys(), columns, values);
			// The new column becomes the last independent, so the next copula's binary check also
			// tests it.
			independents.add(columns.get(columns.size() - 1));
		}
		// With no copulas the original matrix and the independents found above are passed
		// unchanged.
		return new Dataset(dataMatrix, dependent, independents, seeds, matrixWithPermittedValues);
	}

	@Override
	public DataModel createModel(ModelGraph graph, ModelFileSettings settings, Matrix<Construct2, Construct2> covariances, Matrix<String, Construct2> means, int cases, Map<SeedType, SeedGenerator> seeds)
	{
		// Throws for any arguments; only the raw-data variant yields a model.
		throw new LicenseArgumentException();
	}
}
