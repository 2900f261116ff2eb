package com.solrirel.booking.model;

import com.solrirel.LicenseArgumentException;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license.client.Model;
import com.solrirel.cbsem.algorithm.CbsemParameterDerivatives;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.FixedParameter;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.FreeParameter;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility merge estimated values back to matrices, and vice versa.
 */
public final class ValueAggregator {

	private ValueAggregator() {
	}

	/**
	 * Retrieve estimated values for all parameters.
	 *
	 * @param fragment
	 *            Free parameters
	 * @param derivative
	 *            Gradient
	 * @return values indexed by parameter index
	 */
	public static final double[] computeValues(final List<FreeParameter> fragment,
			final CbsemParameterDerivatives derivative) {
		// One slot per free parameter, filled at the parameter's index rather than its list
		// position.
		final double[] estimate = new double[fragment.size()];
		final Matrix<Construct2, Model> lambda = derivative.getLambdaDerivative();
		final Matrix<Model, Model> beta = derivative.getBetaDerivative();
		final Matrix<Model, Model> psi = derivative.getPsiDerivative();
		final Matrix<Construct2, Construct2> theta = derivative.getThetaDerivative();
		final Matrix<Construct2, String> nu = derivative.getNuDerivative();
		final Matrix<Model, String> alpha = derivative.getAlphaDerivative();

		fragment.forEach(node -> {
			@SuppressWarnings("unchecked")
			final Matrix<Object, Object> model = (Matrix<Object, Object>) selectMapping(node,
					lambda, beta, psi, theta, nu, alpha);
			// A single point is read directly. Otherwise the sum is stored: points holding 0.4
			// and 0.6 give 1.0, and a parameter with no points gets 1.
			if (node.getPoints().size() == 1 && Objects.nonNull(model)) {
				estimate[node.getIndex()] = model.valueAt(node.getPoints().get(0));
			} else {
				// several points share one parameter: its derivative is the sum over them, a
				// covariance listed at both mirrored cells counting once.
				boolean symmetric = node.getType() == MatrixType.PSI || node.getType() == MatrixType.THETA;
				double sum = node.getPoints().stream().filter(point -> !symmetric || point.getX() <= point.getY()
						|| !node.getPoints().contains(point.transpose())).mapToDouble(model::valueAt).reduce(Double::sum).orElse(1);
				estimate[node.getIndex()] = sum;
			}
		});

		return estimate;
	}

	/**
	 * Put the estimated values into their respective places.
	 *
	 * @param fragment
	 *            Free parameters
	 * @param estimate
	 *            estimated values
	 * @param lambda
	 *            lambda matrix
	 * @param beta
	 *            beta matrix
	 * @param psi
	 *            psi matrix
	 * @param theta
	 *            theta matrix
	 * @param nu
	 *            nu matrix
	 * @param alpha
	 *            alpha matrix
	 */
	public static final void distributeValues(final List<FreeParameter> fragment, final double[] estimate,
			final Matrix<Construct2, Model> lambda, final Matrix<Model, Model> beta,
			final Matrix<Model, Model> psi, final Matrix<Construct2, Construct2> theta,
			final Matrix<Construct2, String> nu, final Matrix<Model, String> alpha) {
		fragment.forEach(node -> {
			@SuppressWarnings("unchecked")
			final Matrix<Object, Object> model = (Matrix<Object, Object>) selectMapping(node,
					lambda, beta, psi, theta, nu, alpha);
			node.getPoints().forEach(point -> {
				// Every point tied to the parameter receives the same estimate.
				model.set(point.getX(), point.getY(), estimate[node.getIndex()]);
			});
			if (node.getType() == MatrixType.PSI || node.getType() == MatrixType.THETA) {
				// symmetric matrices: also fill the transposed position.
				node.getPoints().forEach(transpose -> model.set(transpose.getY(), transpose.getX(), estimate[node.getIndex()]));
			}
		});
	}

	private static Matrix<?, ?> selectMapping(final FreeParameter node,
			final Matrix<Construct2, Model> lambda, final Matrix<Model, Model> beta,
			final Matrix<Model, Model> psi, final Matrix<Construct2, Construct2> theta,
			final Matrix<Construct2, String> nu, final Matrix<Model, String> alpha) {
		// Each kind maps to its own matrix, and any other kind ends in LicenseArgumentException.
		switch (node.getType()) {
		case LAMBDA:
			return lambda;
		case BETA:
			return beta;
		case PSI:
			return psi;
		case THETA:
			return theta;
		case NU:
			return nu;
		case ALPHA:
			return alpha;
		default:
		}
		throw new LicenseArgumentException();
	}

	/**
	 * Flatten all free parameters into a linear array.
	 *
	 * @param model
	 *            parameter details
	 * @return flatten list.
	 */
	@SuppressWarnings("unchecked")
	public static final List<FreeParameter> flattenNodes(CalculationInput model) {
		// One counter numbers the parameters 0..n-1 across all groups, so each index can address a
		// slot of the array built by computeValues.
		AtomicInteger index = new AtomicInteger();
		Stream<SplitterBase> driver;
		// The mean groups (nu and alpha) join only when both are present. The stream order fixes
		// the indices: with 3 lambda and 2 beta groups, lambda takes 0–2 and beta takes 3–4.
		if (model.getNu() != null && model.getAlpha() != null) {
			driver = Stream.of(model.getLambda(), model.getBeta(),
					model.getPsi(), model.getTheta(), model.getNu(), model.getAlpha());
		} else {
			driver = Stream.of(model.getLambda(), model.getBeta(), model.getPsi(), model.getTheta());
		}
		return driver
				.flatMap(splitter -> splitter.buildInfiniteGroups().stream()
						.map(node -> new FreeParameter(index.getAndIncrement(), splitter.getKind(), node)))
				.collect(Collectors.toList());
	}

	/**
	 * Flatten all fixed parameters into a linear array.
	 *
	 * @param model
	 *            parameter details
	 * @return flatten list.
	 */
	@SuppressWarnings("unchecked")
	public static final List<FixedParameter> flattenGroups(CalculationInput model) {
		// Fixed parameters are counted separately from free ones. They start again at 0 and follow
		// the same group order.
		AtomicInteger index = new AtomicInteger();
		Stream<SplitterBase> driver;
		if (model.getNu() != null && model.getAlpha() != null) {
			driver = Stream.of(model.getLambda(), model.getBeta(),
					model.getPsi(), model.getTheta(), model.getNu(), model.getAlpha());
		} else {
			driver = Stream.of(model.getLambda(), model.getBeta(), model.getPsi(), model.getTheta());
		}
		return driver
				.flatMap(splitter -> splitter.buildFiniteGroups().stream()
						.map(node -> new FixedParameter(index.getAndIncrement(), splitter.getKind(), node)))
				.collect(Collectors.toList());
	}

}
