/*
 * Scans a fixed grid of 200 steps with at most one function call per point. The first bracketing
 * subinterval goes to Commons Math's BrentSolver, limited to 1000 evaluations.
 */
package com.solrirel.core.common;

import org.apache.commons.math3.analysis.solvers.BrentSolver;

/**
 * Finds a root of a function in an interval: the interval is scanned in equal steps for the first
 * change of sign, which Brent's method then narrows down. Without a change of sign, a scanned
 * point where the function is zero is returned, or else the point where it is closest to zero.
 */
public class RootFinder {

	private static final int STEPS = 200;
	private static final int MAX_EVALUATIONS = 1000;

	public double solve(double lower, double upper, RealFunction function, double tolerance) {
		// For example, lower 0 and upper 1 give a step of 0.005.
		double step = (upper - lower) / STEPS;
		double previousX = lower;
		double previous = function.value(lower);
		double closestX = lower;
		double closest = Math.abs(previous);
		// A zero found at the lower end is kept only until an interior zero turns up.
		Double zero = previous == 0 ? lower : null;
		for (int i = 1; i <= STEPS; i++) {
			// The last point is set to upper exactly, so rounding in lower + i * step cannot leave
			// the end unscanned.
			double x = i == STEPS ? upper : lower + i * step;
			double value = function.value(x);
			// The test uses strict < 0, so a value of exactly zero brackets nothing; such zeros
			// are caught by the zero tracking below.
			if (previous * value < 0)
				return new BrentSolver(tolerance).solve(MAX_EVALUATIONS, function, previousX, x);
			// an interior zero is preferred over one at an end of the interval
			if (value == 0 && (zero == null || zero == lower) && i < STEPS)
				zero = x;
			if (Math.abs(value) < closest) {
				closest = Math.abs(value);
				closestX = x;
			}
			previousX = x;
			previous = value;
		}
		return zero != null ? zero : closestX;
	}
}
