/*
 * Minimizes a smooth function from a start point by limited-memory quasi-Newton steps. minimize
 * keeps the latest pairs of position and gradient changes in a ring buffer and turns them into a
 * search direction with the two-loop recursion. A backtracking search along that direction then
 * picks the step by the rule the chosen OptimizerKind sets. Each accepted step is appended to an
 * IterationLog, which the Result carries along with the end point.
 */
package com.solrirel.algorithm.sem.cbsem.basic.optimizer;

import java.util.Arrays;

/**
 * Limited-memory BFGS minimizer with a backtracking line search. A run stops when the gradient
 * norm falls below epsilon times max(1, norm of the variables) (converged), when the relative
 * decrease of the objective over one iteration falls below delta (converged), when the line
 * search finds no acceptable step, or after the iteration limit (not converged).
 */
public class Lbfgs {

	/** The condition the backtracking line search accepts a step length by. */
	public enum OptimizerKind {
		/** Sufficient decrease only. */
		LBFGS_LINESEARCH_BACKTRACKING_ARMIJO,
		/** Sufficient decrease and the curvature condition. */
		LBFGS_LINESEARCH_BACKTRACKING_WOLFE,
		/** Sufficient decrease and the strong curvature condition. */
		LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE
	}

	/** An objective function with its gradient. */
	public interface Objective {
		/** Returns the value at x and writes the gradient at x into gradient. */
		double evaluate(double[] x, double[] gradient);
	}

	/** The end point of a run. */
	public static final class Result {
		private final double[] variables;
		private final double value;
		private final boolean converged;
		private final IterationLog log;

		Result(double[] variables, double value, boolean converged, IterationLog log) {
			this.variables = variables;
			this.value = value;
			this.converged = converged;
			this.log = log;
		}

		public double[] getVariables() {
			return variables;
		}

		public double getValue() {
			return value;
		}

		public boolean isConverged() {
			return converged;
		}

		public IterationLog getLog() {
			return log;
		}
	}

	/**
	 * The number of (s, y) pairs the direction is built from; when the buffer is full, each new
	 * pair overwrites the oldest.
	 */
	private static final int MEMORY = 6;
	private static final int MAX_LINESEARCH = 40;
	/**
	 * A trial is rejected when fNew > f + FTOL·step·(g·d). With f = 10, g·d = -4 and step 1, fNew
	 * must be 9.9996 or lower.
	 */
	private static final double FTOL = 1e-4;
	/**
	 * Wolfe requires the new slope gNew·d to be at least 0.9·(g·d), e.g. -3.6 when g·d = -4.
	 * Strong Wolfe also caps it at 3.6.
	 */
	private static final double WOLFE = 0.9;
	private static final double DECREASE = 0.5;
	private static final double INCREASE = 2.1;
	/**
	 * A trial step outside [MIN_STEP, MAX_STEP] ends the line search unaccepted.
	 */
	private static final double MIN_STEP = 1e-20;
	private static final double MAX_STEP = 1e20;

	private final OptimizerKind kind;

	public Lbfgs(OptimizerKind kind) {
		this.kind = kind;
	}

	public Result minimize(Objective objective, double[] start, int maxIterations, double epsilon, double delta) {
		int n = start.length;
		// Works on a clone, so the caller's start array is never changed. The Result returns this
		// array itself.
		double[] x = start.clone();
		double[] g = new double[n];
		double f = objective.evaluate(x, g);
		IterationLog log = new IterationLog();

		double[][] s = new double[MEMORY][n];
		double[][] y = new double[MEMORY][n];
		double[] rho = new double[MEMORY];
		double[] alpha = new double[MEMORY];
		int stored = 0;
		int newest = -1;

		// A start that already meets the gradient test returns as converged with an empty log.
		if (norm(g) <= epsilon * Math.max(1.0, norm(x)))
			return new Result(x, f, true, log);

		double[] d = negate(g);
		// No curvature is known yet, so the first trial is scaled to move x by length 1.
		double step = 1.0 / norm(d);
		double[] xNew = new double[n];
		double[] gNew = new double[n];

		for (int k = 1; k <= maxIterations; k++) {
			double fNew = Double.NaN;
			double dg0 = dot(g, d);
			// A direction that does not go downhill ends the run unconverged at the current point.
			if (dg0 >= 0)
				return new Result(x, f, false, log);
			boolean accepted = false;
			// x and g stay untouched while the trials run, so a failed search returns the last
			// accepted point.
			for (int ls = 0; ls < MAX_LINESEARCH && !accepted; ls++) {
				for (int i = 0; i < n; i++)
					xNew[i] = x[i] + step * d[i];
				fNew = objective.evaluate(xNew, gNew);
				// A NaN or infinite value counts as too little decrease and shrinks the step.
				if (!Double.isFinite(fNew) || fNew > f + FTOL * step * dg0) {
					step *= DECREASE;
				} else if (kind == OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_ARMIJO) {
					accepted = true;
				} else {
					double dg = dot(gNew, d);
					// The slope is still steeply negative, so a longer step is tried next.
					if (dg < WOLFE * dg0)
						step *= INCREASE;
					else if (kind == OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE && dg > -WOLFE * dg0)
						step *= DECREASE;
					else
						accepted = true;
				}
				if (!accepted && (step < MIN_STEP || step > MAX_STEP))
					break;
			}
			if (!accepted)
				return new Result(x, f, false, log);

			// a pair without positive curvature (possible after an Armijo step) would spoil the
			// inverse Hessian approximation: it is left out
			double[] sk = new double[n];
			// Fresh arrays are needed in each iteration, because the ring buffer keeps references
			// to them.
			double[] yk = new double[n];
			for (int i = 0; i < n; i++) {
				sk[i] = xNew[i] - x[i];
				yk[i] = gNew[i] - g[i];
			}
			double curvature = dot(yk, sk);
			if (curvature > 1e-12 * dot(yk, yk)) {
				// The newest index advances modulo MEMORY. Once stored reaches MEMORY, the oldest
				// pair is overwritten.
				newest = (newest + 1) % MEMORY;
				s[newest] = sk;
				y[newest] = yk;
				rho[newest] = 1.0 / curvature;
				stored = Math.min(stored + 1, MEMORY);
			}

			double fOld = f;
			System.arraycopy(xNew, 0, x, 0, n);
			System.arraycopy(gNew, 0, g, 0, n);
			f = fNew;
			double xNorm = norm(x);
			double gNorm = norm(g);
			log.add(new IterationLog.Entry(k, step, f, xNorm, gNorm));

			if (gNorm <= epsilon * Math.max(1.0, xNorm))
				return new Result(x, f, true, log);
			// Relative decrease test. The 1e-300 floor avoids dividing by zero when f = 0. For
			// example, fOld = 2 and f = 1.9999 give about 5e-5.
			if (Math.abs(fOld - f) / Math.max(Math.abs(f), 1e-300) < delta)
				return new Result(x, f, true, log);

			// two-loop recursion for d = -H g
			d = negate(g);
			int j = newest;
			// Walks from newest to oldest. Afterwards j sits one slot before the oldest pair, so
			// the second loop's pre-increment starts at the oldest.
			for (int m = 0; m < stored; m++) {
				alpha[j] = rho[j] * dot(s[j], d);
				axpy(-alpha[j], y[j], d);
				j = (j + MEMORY - 1) % MEMORY;
			}
			// The initial inverse Hessian is s·y / y·y of the newest kept pair. With no pair kept,
			// 1/gNorm gives d unit length, so a trial step of 1 moves x by length 1.
			double scale = stored > 0 ? 1.0 / (rho[newest] * dot(y[newest], y[newest])) : 1.0 / gNorm;
			for (int i = 0; i < n; i++)
				d[i] *= scale;
			for (int m = 0; m < stored; m++) {
				j = (j + 1) % MEMORY;
				double beta = rho[j] * dot(y[j], d);
				axpy(alpha[j] - beta, s[j], d);
			}
			step = 1.0;
		}
		return new Result(x, f, false, log);
	}

	/**
	 * Runs over a's length, so b must be at least as long.
	 */
	private static double dot(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += a[i] * b[i];
		return sum;
	}

	private static double norm(double[] a) {
		return Math.sqrt(dot(a, a));
	}

	private static double[] negate(double[] a) {
		double[] result = Arrays.copyOf(a, a.length);
		for (int i = 0; i < result.length; i++)
			result[i] = -result[i];
		return result;
	}

	private static void axpy(double factor, double[] x, double[] target) {
		for (int i = 0; i < x.length; i++)
			target[i] += factor * x[i];
	}
}
