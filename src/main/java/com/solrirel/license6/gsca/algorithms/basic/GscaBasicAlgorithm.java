package com.solrirel.license6.gsca.algorithms.basic;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.alert.model.PlsReportBuilder;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.gscabasic.GscaBasicAlgorithmSettings;
import com.solrirel.core.Weighting;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CopulaBuilder;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.licensing9.Translation;
import com.solrirel.math.core.ModelMatrices;

/**
 * Generalized structured component analysis: the constructs are weighted sums of their
 * standardized indicators, and the weights, the loadings of the reflective indicators and the path
 * coefficients are found together by alternating least squares, minimizing the squared residuals
 * of the indicators on their constructs and of the endogenous constructs on their predecessors.
 */
public class GscaBasicAlgorithm extends AbstractAlgorithm<ModelData, BasicAlgorithmResult> {

	public GscaBasicAlgorithm() {
		super(AlgorithmType.GSCA_BASIC);
	}

	public GscaBasicAlgorithm(Weighting weighting) {
		super(AlgorithmType.GSCA_BASIC, weighting);
	}

	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected BasicAlgorithmResult estimate(ModelData data, ModelFileSettings settings) {
		GscaBasicAlgorithmSettings gscaSettings = settings.getGscaBasicAlgorithmSettings();
		AdjacencyMatrix<Construct3> inner = data.getInnerModel();
		LoadingMatrix<Construct2, Construct3> outer = data.getOuterModel();
		List<Construct2> indicators = outer.getRowKeys();
		List<Construct3> constructs = outer.getColumnKeys();

		Matrix<String, Construct2> raw = data.getPrimaryTable()
				.selectColumns(indicators.stream().mapToInt(data.getPrimaryTable()::columnIndex).toArray());
		Matrix<String, Construct2> standardized = raw.standardized(true, true, true, context);

		Estimation estimation = new Estimation(standardized, inner, outer);
		estimation.initialWeights(gscaSettings);
		int maxIterations = gscaSettings.getMaxIterations();
		double tolerance = Math.pow(10, -gscaSettings.getStopCriterium().getValue());
		UniqueIdHolder step = startProgress(maxIterations, Translation.PlsAlgorithm_iteration);
		double previous = Double.POSITIVE_INFINITY;
		int iteration = 0;
		while (iteration < maxIterations && shouldContinue()) {
			double criterion = estimation.updateParameters();
			iteration++;
			updateProgress(step, iteration);
			if (Math.abs(previous - criterion) < tolerance)
				break;
			previous = criterion;
			estimation.updateWeights();
		}
		finishProgress(step);
		if (!shouldContinue())
			return null;
		// as in PLS: the terms of the copulas, quadratic effects and moderations from the first
		// stage's construct scores, then the model with the terms
		if (data.hasAnyLinks()) {
			CopulaBuilder terms = new CopulaBuilder(standardized.multiply(estimation.weightMatrix()), inner, outer, raw,
					data.getPaths(), data.getHierarchies(), data.getGroups(), context,
					gscaSettings.isVaryCopulaByBinaryCategories(), true);
			terms.build();
			return estimate(new ModelData(terms.getRawData(), null, null, raw.rows(), data.getStringTable(), null, null,
					data.getMagicIndicatorsByKey(), null, null, terms.getLoadings(), terms.getStructure(), null, null, null),
					settings);
		}

		BasicAlgorithmResult result = new BasicAlgorithmResult();
		result.setModel(inner);
		result.setConstructIndicatorMap(outer);
		result.setDataSet(standardized);
		result.setRawData(raw);
		result.setStringTable(data.getStringTable());
		result.setContext(context);
		result.setBootstrappingMethod(gscaSettings.getBootstrappingAmount());
		result.setEstimateFit(true);
		result.setSampleSize(standardized.rows());

		Matrix<Construct2, Construct3> weights = estimation.weightMatrix();
		Matrix<String, Construct3> scores = standardized.multiply(weights);
		Matrix<Construct2, Construct3> loadings = ModelMatrices.outerLoadings(outer, context, scores, standardized, true);
		result.setOuterWeights(weights);
		result.setStandardizedOuterWeights(weights);
		result.setConstructScores(scores);
		result.setOuterLoadings(loadings);
		result.setStandardizedOuterLoadings(loadings);
		result.setUnstandardizedOuterLoadings(ModelMatrices.outerLoadings(outer, context, scores, raw, false));
		result.setPathCoefficients(ModelMatrices.estimatePaths(inner, context, scores));
		result.setConstructCorrelations(scores.correlationMatrix(context));
		result.setConstructCovariances(scores.covarianceMatrix(context));
		result.setIndicatorCorrelations(standardized.correlationMatrix(context));
		result.setIndicatorCovariances(raw.covarianceMatrix(context));
		result.setScoreDescriptives(ModelMatrices.summarize(scores));
		result.computeQualityCriteria();

		estimation.fitIndices(result);
		result.setIterations(iteration);
		return result;
	}

	@Override
	protected AbstractReport<ModelData, BasicAlgorithmResult> createReport(ModelData data, BasicAlgorithmResult result,
			ModelFileSettings settings) {
		return new PlsReportBuilder(context, data, result, settings);
	}

	/**
	 * The alternating least squares of one model: the standardized data by column, the weights of
	 * each construct's indicators, and the loadings and path coefficients the current weights give.
	 */
	static final class Estimation {

		private final int cases;
		private final List<Construct2> indicators;
		private final List<Construct3> constructs;
		/** The standardized indicators, one array per indicator. */
		private final double[][] z;
		/** The indicators of each construct. */
		private final int[][] blocks;
		/** The reflective indicators of each construct (those with loadings). */
		private final int[][] reflective;
		/** The predecessors of each construct. */
		private final int[][] predecessors;
		/** The successors of each construct. */
		private final int[][] successors;
		/** weights[p][k]: the weight of the k-th indicator of construct p. */
		private final double[][] weights;
		/** The construct scores, one array per construct, of unit variance. */
		private final double[][] scores;
		/** loadings[j]: the loading of the reflective indicator j on its construct. */
		private final double[] loadings;
		/** paths[p][k]: the coefficient of the k-th predecessor of construct p. */
		private final double[][] paths;
		private double measurementResiduals;
		private double structuralResiduals;

		Estimation(Matrix<String, Construct2> standardized, AdjacencyMatrix<Construct3> inner,
				LoadingMatrix<Construct2, Construct3> outer) {
			cases = standardized.rows();
			indicators = outer.getRowKeys();
			constructs = outer.getColumnKeys();
			int p = constructs.size();
			z = new double[indicators.size()][];
			for (int j = 0; j < z.length; j++)
				z[j] = standardized.getColumn(j);
			blocks = new int[p][];
			reflective = new int[p][];
			predecessors = new int[p][];
			successors = new int[p][];
			for (int c = 0; c < p; c++) {
				blocks[c] = outer.getPredecessors(c);
				reflective[c] = reflectiveRows(outer, c);
				predecessors[c] = inner.getRowIndices(c);
				List<Integer> next = new ArrayList<>();
				for (int d = 0; d < p; d++)
					if (inner.hasEdge(c, d))
						next.add(d);
				successors[c] = next.stream().mapToInt(Integer::intValue).toArray();
			}
			weights = new double[p][];
			scores = new double[p][];
			loadings = new double[indicators.size()];
			paths = new double[p][];
			for (int c = 0; c < p; c++) {
				weights[c] = new double[blocks[c].length];
				paths[c] = new double[predecessors[c].length];
			}
		}

		private static int[] reflectiveRows(LoadingMatrix<Construct2, Construct3> outer, int column) {
			List<Integer> rows = new ArrayList<>();
			for (int i = 0; i < outer.rows(); i++)
				if (outer.get(i, column) > 0)
					rows.add(i);
			return rows.stream().mapToInt(Integer::intValue).toArray();
		}

		/** Equal weights, or the individual weights of the settings; each score of unit variance. */
		void initialWeights(GscaBasicAlgorithmSettings settings) {
			for (int c = 0; c < constructs.size(); c++) {
				for (int k = 0; k < blocks[c].length; k++)
					weights[c][k] = settings == null ? 1
							: settings.lookupInitialWeight(indicators.get(blocks[c][k]), constructs.get(c));
				normalize(c);
			}
		}

		/**
		 * The loadings and path coefficients that fit the current scores best, and the criterion:
		 * the sum of the squared residuals of the reflective indicators and endogenous constructs.
		 */
		double updateParameters() {
			measurementResiduals = 0;
			structuralResiduals = 0;
			for (int c = 0; c < constructs.size(); c++) {
				double ss = dot(scores[c], scores[c]);
				for (int j : reflective[c]) {
					loadings[j] = dot(scores[c], z[j]) / ss;
					measurementResiduals += squaredDistance(z[j], scores[c], loadings[j]);
				}
				if (predecessors[c].length > 0) {
					double[][] x = new double[predecessors[c].length][];
					for (int k = 0; k < x.length; k++)
						x[k] = scores[predecessors[c][k]];
					paths[c] = leastSquares(x, scores[c]);
					double[] residual = scores[c].clone();
					for (int k = 0; k < x.length; k++)
						addScaled(residual, x[k], -paths[c][k]);
					structuralResiduals += dot(residual, residual);
				}
			}
			return measurementResiduals + structuralResiduals;
		}

		/**
		 * Updates the weights of one construct after the other with the loadings and paths fixed:
		 * every term of the criterion the construct enters has the form |t - a * score|², so the
		 * weights solve the least squares of the sum of a * t on the construct's indicators.
		 */
		void updateWeights() {
			for (int c = 0; c < constructs.size(); c++) {
				double[] target = new double[cases];
				double squares = 0;
				for (int j : reflective[c]) {
					addScaled(target, z[j], loadings[j]);
					squares += loadings[j] * loadings[j];
				}
				if (predecessors[c].length > 0) {
					for (int k = 0; k < predecessors[c].length; k++)
						addScaled(target, scores[predecessors[c][k]], paths[c][k]);
					squares += 1;
				}
				for (int q : successors[c]) {
					double b = 0;
					double[] rest = scores[q].clone();
					for (int k = 0; k < predecessors[q].length; k++) {
						int other = predecessors[q][k];
						if (other == c)
							b = paths[q][k];
						else
							addScaled(rest, scores[other], -paths[q][k]);
					}
					addScaled(target, rest, b);
					squares += b * b;
				}
				if (squares == 0 || blocks[c].length == 0)
					continue;
				double[][] x = new double[blocks[c].length][];
				for (int k = 0; k < x.length; k++)
					x[k] = z[blocks[c][k]];
				double[] w = leastSquares(x, target);
				for (int k = 0; k < w.length; k++)
					weights[c][k] = w[k] / squares;
				normalize(c);
			}
		}

		/**
		 * Rescales the weights of the construct so that its score has unit variance, with the sign
		 * that makes the score correlate positively with the sum of its indicators.
		 */
		private void normalize(int c) {
			double[] score = new double[cases];
			double[] sum = new double[cases];
			for (int k = 0; k < blocks[c].length; k++) {
				addScaled(score, z[blocks[c][k]], weights[c][k]);
				addScaled(sum, z[blocks[c][k]], 1);
			}
			double length = Math.sqrt(dot(score, score) / cases);
			double sign = dot(score, sum) < 0 ? -1 : 1;
			double factor = length == 0 ? 0 : sign / length;
			for (int k = 0; k < weights[c].length; k++)
				weights[c][k] *= factor;
			for (int i = 0; i < cases; i++)
				score[i] *= factor;
			scores[c] = score;
		}

		/** The weights as indicators by constructs. */
		Matrix<Construct2, Construct3> weightMatrix() {
			Matrix<Construct2, Construct3> matrix = new Matrix<>(indicators, constructs);
			for (int c = 0; c < constructs.size(); c++)
				for (int k = 0; k < blocks[c].length; k++)
					matrix.set(blocks[c][k], c, weights[c][k]);
			return matrix;
		}

		/**
		 * FIT, FITM, FITS and AFIT of the last update: one less the share of the total variance of
		 * the terms left in the residuals; AFIT weighs the residual share by the degrees of freedom
		 * (cases times terms) over those left after the free parameters.
		 */
		void fitIndices(BasicAlgorithmResult result) {
			updateParameters();
			int measured = 0, endogenous = 0, parameters = 0;
			for (int c = 0; c < constructs.size(); c++) {
				measured += reflective[c].length;
				parameters += blocks[c].length + reflective[c].length + predecessors[c].length;
				if (predecessors[c].length > 0)
					endogenous++;
			}
			double measurementTotal = (double) cases * measured;
			double structuralTotal = (double) cases * endogenous;
			double criterion = measurementResiduals + structuralResiduals;
			double fit = 1 - criterion / (measurementTotal + structuralTotal);
			double freedom = measurementTotal + structuralTotal;
			result.setCriterion(criterion);
			result.setFit(fit);
			result.setFitm(measured == 0 ? Double.NaN : 1 - measurementResiduals / measurementTotal);
			result.setFits(endogenous == 0 ? Double.NaN : 1 - structuralResiduals / structuralTotal);
			result.setAfit(1 - (1 - fit) * freedom / (freedom - parameters));
		}

		private static double[] leastSquares(double[][] columns, double[] y) {
			double[][] x = new double[y.length][columns.length];
			for (int k = 0; k < columns.length; k++)
				for (int i = 0; i < y.length; i++)
					x[i][k] = columns[k][i];
			RealMatrix design = new Array2DRowRealMatrix(x, false);
			return new SingularValueDecomposition(design).getSolver().solve(new ArrayRealVector(y, false)).toArray();
		}

		private static double dot(double[] a, double[] b) {
			double sum = 0;
			for (int i = 0; i < a.length; i++)
				sum += a[i] * b[i];
			return sum;
		}

		private static double squaredDistance(double[] y, double[] x, double coefficient) {
			double sum = 0;
			for (int i = 0; i < y.length; i++) {
				double d = y[i] - coefficient * x[i];
				sum += d * d;
			}
			return sum;
		}

		private static void addScaled(double[] target, double[] values, double factor) {
			for (int i = 0; i < target.length; i++)
				target[i] += factor * values[i];
		}
	}
}
