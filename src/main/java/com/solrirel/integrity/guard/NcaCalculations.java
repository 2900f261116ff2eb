/*
 * Stateless helpers for necessary condition analysis, each bounded by the scale minimum and
 * maximum that a Construct2 reports. peerIndices extracts the CE-FDH step points and peerPoints
 * stores them as a table sorted by rising condition value. That table feeds the CE-FDH effect
 * size, bottleneck and inefficiency corner, while the CR-FDH methods take a line's intercept and
 * slope instead. Required levels from either bottleneck method feed the counts and percentages,
 * and the condition and outcome inefficiencies combine into the relative and then the absolute
 * inefficiency.
 */
package com.solrirel.integrity.guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;

/**
 * The computations of necessary condition analysis within the scope the variables' scales span:
 * the CE-FDH ceiling (the step function through the peer points, the observations with no other
 * observation above and to their left), the CR-FDH ceiling (the line through the peer points),
 * effect sizes (the empty zone above a ceiling over the scope), bottlenecks and inefficiencies.
 */
final class NcaCalculations {

	private NcaCalculations() {
	}

	private static double min(Construct2 variable) {
		return variable.getScaleInformation().getMinValue();
	}

	private static double max(Construct2 variable) {
		return variable.getScaleInformation().getMaxValue();
	}

	/** The area of the scope: the condition's range times the outcome's. */
	static double scope(Construct2 condition, Construct2 outcome) {
		return (max(condition) - min(condition)) * (max(outcome) - min(outcome));
	}

	/**
	 * The CE-FDH peer points (condition, outcome), by rising condition: each has a higher outcome
	 * than every observation with a smaller or equal condition value.
	 */
	static List<double[]> peerIndices(double[] conditionValues, double[] outcomeValues) {
		List<double[]> points = new ArrayList<>();
		// A pair where either value is NaN is left out, so peers come only from complete
		// observations.
		for (int i = 0; i < conditionValues.length; i++)
			if (!Double.isNaN(conditionValues[i]) && !Double.isNaN(outcomeValues[i]))
				points.add(new double[] { conditionValues[i], outcomeValues[i] });
		// Within equal condition values the highest outcome comes first, so the single pass below
		// keeps it and drops the rest. Example: (1,2),(1,5),(2,4),(3,6) sorts to
		// (1,5),(1,2),(2,4),(3,6) and yields the peers (1,5) and (3,6).
		points.sort(Comparator.<double[]>comparingDouble(p -> p[0]).thenComparing(p -> -p[1]));
		List<double[]> peers = new ArrayList<>();
		double highest = Double.NEGATIVE_INFINITY;
		for (double[] point : points) {
			// Strictly higher: a point that only equals the best outcome so far lies on a step
			// already drawn and is not a peer.
			if (point[1] > highest) {
				peers.add(point);
				highest = point[1];
			}
		}
		return peers;
	}

	/** The peer points as a table: one row each, the condition in column 0, the outcome in 1. */
	static Matrix<String, Construct2> peerPoints(List<double[]> peers, Construct2 outcome, Construct2 condition) {
		List<String> rows = new ArrayList<>();
		for (int i = 1; i <= peers.size(); i++)
			rows.add(String.valueOf(i));
		Matrix<String, Construct2> points = new Matrix<>(rows, List.of(condition, outcome));
		for (int i = 0; i < peers.size(); i++) {
			points.set(i, 0, peers.get(i)[0]);
			points.set(i, 1, peers.get(i)[1]);
		}
		return points;
	}

	/** The empty zone above the CE-FDH step function over the scope. */
	static double ceFdhEffectSize(Matrix<?, ?> peers, Construct2 outcome, Construct2 condition) {
		double xMin = min(condition), xMax = max(condition), yMin = min(outcome), yMax = max(outcome);
		double zone = 0;
		double left = xMin;
		double height = yMin;
		// Each peer closes a strip running from the previous peer's condition value that is empty
		// above the previous height; before the first peer that height is the outcome minimum.
		// Values are clipped into the scope. Example with both scales 0 to 10 and peers
		// (2,4),(6,8): 2·10 + 4·6 + 4·2 = 52, so the effect size is 0.52.
		for (int i = 0; i < peers.rows(); i++) {
			double x = Math.max(xMin, Math.min(xMax, peers.get(i, 0)));
			zone += (x - left) * (yMax - height);
			left = x;
			height = Math.min(yMax, Math.max(yMin, peers.get(i, 1)));
		}
		zone += (xMax - left) * (yMax - height);
		return zone / scope(condition, outcome);
	}

	/** The empty zone above the line y = intercept + slope x (clipped to the scope) over the scope. */
	static double crFdhEffectSize(double intercept, double slope, Construct2 outcome, Construct2 condition) {
		double xMin = min(condition), xMax = max(condition), yMin = min(outcome), yMax = max(outcome);
		// the clipped line is piecewise linear; integrate exactly between its break points
		List<Double> breaks = new ArrayList<>(List.of(xMin, xMax));
		// Where the line crosses the outcome minimum or maximum inside the condition range, the
		// clipping bends it, so those crossings become break points. A flat line has none.
		if (slope != 0) {
			for (double y : new double[] { yMin, yMax }) {
				double x = (y - intercept) / slope;
				if (x > xMin && x < xMax)
					breaks.add(x);
			}
		}
		breaks.sort(null);
		double zone = 0;
		for (int i = 1; i < breaks.size(); i++) {
			double a = breaks.get(i - 1), b = breaks.get(i);
			double ya = Math.min(yMax, Math.max(yMin, intercept + slope * a));
			double yb = Math.min(yMax, Math.max(yMin, intercept + slope * b));
			// Between break points the clipped line is straight, so the trapezoid rule is exact.
			// Example: intercept 0, slope 2, both scales 0 to 10: the break is at 5; [0,5] adds
			// 5·(10 − 5) = 25 and [5,10] adds 0, giving 0.25.
			zone += (b - a) * (yMax - (ya + yb) / 2);
		}
		return zone / scope(condition, outcome);
	}

	/**
	 * For each outcome level, the condition level the CE-FDH ceiling requires: the smallest peer
	 * condition value whose outcome reaches the level; NaN where no condition level is needed
	 * (at or below the ceiling's start).
	 */
	static double[] ceFdhBottleneck(double[] outcomeLevels, Matrix<?, ?> peers, Construct2 condition) {
		double[] required = new double[outcomeLevels.length];
		for (int l = 0; l < outcomeLevels.length; l++) {
			required[l] = Double.NaN;
			// Levels at or below the first peer's outcome, the lowest point of the ceiling, stay
			// NaN. Example with peers (2,4),(6,8): level 3 gives NaN, level 5 gives 6 and level 9
			// gives the condition maximum.
			if (peers.rows() > 0 && outcomeLevels[l] <= peers.get(0, 1))
				continue;
			for (int i = 0; i < peers.rows(); i++) {
				if (peers.get(i, 1) >= outcomeLevels[l]) {
					required[l] = peers.get(i, 0);
					break;
				}
			}
			// No peer reaches the level, or there are no peers at all, so the whole condition
			// range is required.
			if (Double.isNaN(required[l]))
				required[l] = max(condition);
		}
		return required;
	}

	/**
	 * For each outcome level, the condition level the CR-FDH line requires, within the condition's
	 * scale; NaN where the line asks for no more than the scale minimum.
	 */
	static double[] crFdhBottleneck(double[] outcomeLevels, double intercept, double slope, Construct2 condition) {
		double[] required = new double[outcomeLevels.length];
		for (int l = 0; l < outcomeLevels.length; l++) {
			// Example: intercept 0, slope 2, condition scale 0 to 10. Level 4 gives 2, and level
			// 30 gives 15, which is capped to 10. Level −2 gives −1, at or below the minimum,
			// hence NaN.
			double x = (outcomeLevels[l] - intercept) / slope;
			required[l] = x <= min(condition) ? Double.NaN : Math.min(x, max(condition));
		}
		return required;
	}

	/** For each level, how many cases fall short of the required condition level. */
	static double[] bottleneckCounts(int levels, double[] required, double[] conditionValues) {
		double[] counts = new double[levels];
		for (int l = 0; l < levels; l++)
			for (double value : conditionValues)
				if (!Double.isNaN(required[l]) && value < required[l])
					counts[l]++;
		return counts;
	}

	/** The counts as percentages of the sample. */
	static double[] bottleneckPercentiles(int levels, double[] counts, int sampleSize) {
		double[] percentiles = new double[levels];
		for (int l = 0; l < levels; l++)
			percentiles[l] = 100 * counts[l] / sampleSize;
		return percentiles;
	}

	/**
	 * The corner of the CE-FDH ceiling's efficient part: the condition value where it reaches its
	 * top (the last peer) and the outcome value where it starts (the first peer).
	 */
	static Pair<Double, Double> ceFdhInefficiencyPoint(Matrix<?, ?> peers) {
		// Needs at least one peer row. With peers (2,4),(6,8) the corner is (6,4).
		return Pair.of(peers.get(peers.rows() - 1, 0), peers.get(0, 1));
	}

	/**
	 * The same corner for the CR-FDH line: where it reaches the outcome maximum and its height at
	 * the condition minimum, both within the scope.
	 */
	static Pair<Double, Double> crFdhInefficiencyPoint(double intercept, double slope, Construct2 outcome,
			Construct2 condition) {
		// Example: intercept 0, slope 2, both scales 0 to 10: the line reaches 10 at x = 5 and is
		// 0 at the condition minimum, so the corner is (5, 0).
		double x = Math.min(max(condition), Math.max(min(condition), (max(outcome) - intercept) / slope));
		double y = Math.min(max(outcome), Math.max(min(outcome), intercept + slope * min(condition)));
		return Pair.of(x, y);
	}

	/** The share (percent) of the condition's range above the ceiling's top, where it no longer constrains. */
	static double conditionInefficiency(Construct2 condition, double top) {
		return 100 * (max(condition) - top) / (max(condition) - min(condition));
	}

	/** The share (percent) of the outcome's range below the ceiling's start, which needs no condition. */
	static double outcomeInefficiency(Construct2 outcome, double start) {
		return 100 * (start - min(outcome)) / (max(outcome) - min(outcome));
	}

	/** The share (percent) of the scope outside the rectangle where both the condition and the outcome are efficient. */
	static double relativeInefficiency(double conditionInefficiency, double outcomeInefficiency) {
		// The efficient rectangle keeps (100 − c)% of one side and (100 − o)% of the other. With c
		// = 50 and o = 20 it covers 40% of the scope, so 60 is returned.
		return 100 - (100 - conditionInefficiency) * (100 - outcomeInefficiency) / 100;
	}

	/** The relative inefficiency as an area of the scope. */
	static double absoluteInefficiency(double relativeInefficiency, double scope) {
		return relativeInefficiency * scope / 100;
	}

	/** How many observations lie above the line. */
	static double observationsAboveCeiling(double intercept, double slope, double[] conditionValues,
			double[] outcomeValues) {
		int above = 0;
		for (int i = 0; i < conditionValues.length; i++)
			if (outcomeValues[i] > intercept + slope * conditionValues[i] + 1e-12)
				above++;
		return above;
	}
}
