/*
 * Builds the second-stage model in two steps: build first turns every moderation, quadratic effect
 * and copula into one column of term values and records it through add, then assemble widens the
 * first-stage path matrix, measurement matrix and data by those records. The four added lists are
 * parallel, so entry k of each describes the same term, in the order moderations, quadratic
 * effects, copulas. termScores is fixed at the start of build and read by product. The getters
 * return null until build has run.
 */
package com.solrirel.license6;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.core.Weighting;
import com.solrirel.license.client.VerificationContext;

/**
 * The model of the second PLS stage: the first-stage model with one single-indicator construct
 * added per moderation (the product of the scores of the moderator and the moderated constructs),
 * per quadratic effect (the square of its source's scores) and per Gaussian copula (the normal
 * quantiles of the empirical distribution of the construct's scores). The first-stage constructs
 * and indicators keep their positions; the added ones follow them, each with a path to the
 * construct its effect points at. With standardized results the
 * products are made of the standardized scores and standardized again, as construct scores are;
 * otherwise they are the products of the scores as given (unstandardized or mean-centred), so that
 * a term's path is the change of the moderated path per unit of the moderator's scores.
 */
public class CopulaBuilder {

	/**
	 * First-stage construct scores, one row per case; copula sources are read from here as given,
	 * while product reads termScores.
	 */
	private final Matrix<String, Construct3> scores;
	/**
	 * First-stage paths; their node order fixes the leading constructs of loadings, and their
	 * predecessors are searched for binary predictors of a copula's target.
	 */
	private final AdjacencyMatrix<Construct3> paths;
	/**
	 * Indicators by constructs; assemble copies it cell by cell into the top-left block of
	 * structure.
	 */
	private final LoadingMatrix<Construct2, Construct3> measurement;
	/**
	 * First-stage indicator data; assemble treats its values as column-major, each column rows
	 * long, and labels them with the measurement's row keys, so its columns must match those keys
	 * in number and order.
	 */
	private final Matrix<String, Construct2> data;
	private final List<VerificationContext> copulas;
	private final List<Hierarchy> quadraticEffects;
	private final List<Group2> moderations;
	private final Weighting weighting;
	private final boolean varyCopulaByBinaryCategories;
	private final boolean standardizedResults;

	/**
	 * Outputs of assemble, null before build has run.
	 */
	private AdjacencyMatrix<Construct3> loadings;
	private LoadingMatrix<Construct2, Construct3> structure;
	private Matrix<String, Construct2> rawData;

	/**
	 * The scores the product terms are made of: standardized copies or the scores themselves,
	 * depending on standardizedResults.
	 */
	private Matrix<String, Construct3> termScores;
	/**
	 * Parallel lists filled by add: entry k holds the construct, indicator, values and targets of
	 * the k-th term.
	 */
	private final List<Construct3> addedConstructs = new ArrayList<>();
	private final List<Construct2> addedIndicators = new ArrayList<>();
	private final List<double[]> addedColumns = new ArrayList<>();
	private final List<List<Construct3>> addedTargets = new ArrayList<>();

	/**
	 * Null effect lists become empty ones, so build's loops simply skip them.
	 */
	public CopulaBuilder(Matrix<String, Construct3> scores, AdjacencyMatrix<Construct3> paths,
			LoadingMatrix<Construct2, Construct3> measurement, Matrix<String, Construct2> data,
			List<VerificationContext> copulas, List<Hierarchy> quadraticEffects, List<Group2> moderations,
			Weighting weighting, boolean varyCopulaByBinaryCategories, boolean standardizedResults) {
		this.scores = scores;
		this.paths = paths;
		this.measurement = measurement;
		this.data = data;
		this.copulas = copulas == null ? List.of() : copulas;
		this.quadraticEffects = quadraticEffects == null ? List.of() : quadraticEffects;
		this.moderations = moderations == null ? List.of() : moderations;
		this.weighting = weighting;
		this.varyCopulaByBinaryCategories = varyCopulaByBinaryCategories;
		this.standardizedResults = standardizedResults;
	}

	public void build() {
		// Chosen once here, before any product term is computed, because product reads this field.
		termScores = standardizedResults ? scores.standardized(true, true, false, weighting) : scores;

		for (Group2 moderation : moderations) {
			// The moderator comes first, then the constructs of the moderated paths; this order is
			// passed to Sources.combine and to the indicator.
			List<Construct3> operands = new ArrayList<>();
			operands.add(moderation.getSource());
			operands.addAll(moderation.getSources());
			MagicConstruct term = MagicConstruct.create(Sources.combine(operands), moderation, true, false);
			// Moderation terms are standardized only with standardized results, like the scores
			// they are multiplied from.
			add(term, MagicIndicator.ofList(operands, metric()), product(operands), term.getTargets(), standardizedResults);
		}

		for (Hierarchy effect : quadraticEffects) {
			// the square of the paths' source, aimed at the paths' targets (the effect's operands)
			List<Construct3> operands = List.of(effect.getConstruct(), effect.getConstruct());
			MagicConstruct term = MagicConstruct.create(effect, null);
			add(term, MagicIndicator.create(effect), product(operands), term.getTargets(), standardizedResults);
		}

		for (VerificationContext copula : copulas) {
			Construct3 source = copula.getSource();
			Construct3 target = copula.getTarget();
			// A copula on an indicator has no source construct, so its values come from that
			// indicator's data column instead of the scores.
			double[] values = source != null ? scores.getColumn(source) : data.getColumn(copula.getSourceIndicator());
			MagicConstruct term = MagicConstruct.create(copula, null);
			// Copula terms are always standardized, whatever standardizedResults says.
			add(term, MagicIndicator.create(copula), copulaTerm(values, target), term.getTargets(), true);
		}

		assemble();
	}

	private void add(Construct3 construct, Construct2 indicator, double[] values, List<Construct3> targets, boolean standardize) {
		addedConstructs.add(construct);
		addedIndicators.add(indicator);
		// standardized where the scores of the constructs it joins are: the paths come from covariances
		addedColumns.add(standardize ? new Matrix<String, String>(values, 1).standardized(true, true, false, weighting).getColumn(0) : values);
		addedTargets.add(targets);
	}

	private void assemble() {
		// First-stage constructs and indicators come first, so their indices stay the same and the
		// cell-by-cell copies below land on the same constructs.
		List<Construct3> constructs = new ArrayList<>(paths.getNodes());
		constructs.addAll(addedConstructs);
		List<Construct2> indicators = new ArrayList<>(measurement.getRowKeys());
		indicators.addAll(addedIndicators);

		loadings = new AdjacencyMatrix<>(constructs);
		for (int i = 0; i < paths.rows(); i++)
			for (int j = 0; j < paths.columns(); j++)
				loadings.set(i, j, paths.get(i, j));
		for (int k = 0; k < addedConstructs.size(); k++)
			for (Construct3 target : addedTargets.get(k))
				loadings.addEdge(addedConstructs.get(k), target);

		structure = new LoadingMatrix<>(indicators, constructs);
		for (int i = 0; i < measurement.rows(); i++)
			for (int j = 0; j < measurement.columns(); j++)
				structure.set(i, j, measurement.get(i, j));
		// the added constructs are formed by their single indicator
		for (int k = 0; k < addedConstructs.size(); k++)
			structure.markOutgoing(addedIndicators.get(k), addedConstructs.get(k));

		int rows = data.rows();
		// Arrays.copyOf keeps the first-stage columns and pads zeros for the added ones; with 100
		// cases, 5 data columns and 2 terms the array has 700 values, and term 0 fills offsets 500
		// to 599 and term 1 offsets 600 to 699.
		double[] values = Arrays.copyOf(data.values(), rows * indicators.size());
		for (int k = 0; k < addedColumns.size(); k++)
			System.arraycopy(addedColumns.get(k), 0, values, (data.columns() + k) * rows, rows);
		rawData = new Matrix<>(data.getRowKeys(), indicators, values);
	}

	/** Case by case product of the operands' scores (standardized with standardized results). */
	private double[] product(List<Construct3> operands) {
		// Starts at 1 so each operand multiplies in; for a quadratic effect the same column is
		// listed twice, giving its square.
		double[] result = new double[termScores.rows()];
		Arrays.fill(result, 1);
		for (Construct3 operand : operands) {
			double[] column = termScores.getColumn(operand);
			for (int i = 0; i < result.length; i++)
				result[i] *= column[i];
		}
		return result;
	}

	/**
	 * The copula term: the standard normal quantile of each value's empirical distribution, with
	 * ties given their mean rank and ranks divided by n + 1 so that no quantile is infinite. When
	 * copulas vary by binary categories, the distribution is taken within each combination of
	 * categories of the target's binary predictors.
	 */
	private double[] copulaTerm(double[] values, Construct3 target) {
		List<double[]> binary = new ArrayList<>();
		// Without the option, or without a target, the list stays empty and all cases form one
		// group.
		if (varyCopulaByBinaryCategories && target != null)
			for (Construct3 predictor : paths.getPredecessors(target))
				if (scores.getColumnKeys().contains(predictor)
						&& Arrays.stream(scores.getColumn(predictor)).distinct().count() == 2)
					binary.add(scores.getColumn(predictor));
		return copulaTerm(values, binary);
	}

	/** The copula term of the values, taken within each combination of categories of the binary columns. */
	public static double[] copulaTerm(double[] values, List<double[]> binary) {
		// Cases are grouped by the values of all binary columns joined into a key, for example
		// "0.0|1.0|"; with no binary columns every case gets the same key. LinkedHashMap keeps
		// groups in order of first appearance.
		Map<String, List<Integer>> groups = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i++) {
			StringBuilder key = new StringBuilder();
			for (double[] column : binary)
				key.append(column[i]).append('|');
			groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(i);
		}
		NormalDistribution normal = new NormalDistribution();
		double[] result = new double[values.length];
		for (List<Integer> rows : groups.values()) {
			// Ranks are computed within the group only, and divided by the group's size plus one.
			Map<Double, Double> ranks = meanRanks(rows.stream().mapToDouble(i -> values[i]).toArray());
			for (int i : rows)
				result[i] = normal.inverseCumulativeProbability(ranks.get(values[i]) / (rows.size() + 1));
		}
		return result;
	}

	/**
	 * Sorts a copy and walks runs of equal values, storing one mean rank per distinct value; the
	 * caller looks each case's rank up by its value.
	 */
	private static Map<Double, Double> meanRanks(double[] values) {
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		Map<Double, Double> ranks = new HashMap<>();
		int i = 0;
		while (i < sorted.length) {
			int j = i;
			while (j + 1 < sorted.length && sorted[j + 1] == sorted[i])
				j++;
			// ranks i+1 .. j+1 share their mean
			ranks.put(sorted[i], (i + j + 2) / 2.0);
			i = j + 1;
		}
		return ranks;
	}

	/**
	 * The scale given to the product indicators of moderations.
	 */
	private static ScaleInformation metric() {
		return new ScaleInformation(ScaleType.METRIC, Double.MIN_VALUE, Double.MAX_VALUE);
	}

	/** The paths of the second stage. */
	public AdjacencyMatrix<Construct3> getLoadings() {
		return loadings;
	}

	/** The measurement model of the second stage. */
	public LoadingMatrix<Construct2, Construct3> getStructure() {
		return structure;
	}

	/** The indicator data of the second stage: the first-stage data, then one column per added term. */
	public Matrix<String, Construct2> getRawData() {
		return rawData;
	}
}
