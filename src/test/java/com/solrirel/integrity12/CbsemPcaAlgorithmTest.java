/*
 * Runs CbsemPcaAlgorithm on a covariance matrix with proxy constructs and checks the principal
 * components for each construct and for all indicators together. The expected eigenvalues follow
 * from the indicator correlations, not the raw covariances.
 */
package com.solrirel.integrity12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

class CbsemPcaAlgorithmTest {

	/**
	 * Implements any interface through a dynamic proxy: getCaption and toString return the
	 * caption, equals and hashCode use identity, compareTo orders by caption, and every other
	 * method returns false for boolean results and null otherwise.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T node(Class<T> type, String caption) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getCaption":
			case "toString":
				return caption;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "compareTo":
				return caption.compareTo(args[0].toString());
			default:
				return method.getReturnType() == boolean.class ? false : null;
			}
		});
	}

	@Test
	void componentsOfEachConstructComeFromTheIndicatorCorrelations() {
		Construct2 x1 = node(Construct2.class, "x1"), x2 = node(Construct2.class, "x2"), x3 = node(Construct2.class, "x3");
		Construct3 a = node(Construct3.class, "A"), b = node(Construct3.class, "B");
		// The order x1, x2, x3 is the row and column order of the covariances below: 1.2 / sqrt(4
		// * 1) = 0.6, 0.3 / sqrt(1 * 9) = 0.1, and x1 and x3 do not covary.
		List<Construct2> indicators = List.of(x1, x2, x3);
		// variances 4, 1, 9; x1 and x2 correlate 0.6, x2 and x3 0.1
		Matrix<Construct2, Construct2> covariances = new Matrix<>(indicators, indicators,
				new double[] { 4, 1.2, 0, 1.2, 1, 0.3, 0, 0.3, 9 });
		LoadingMatrix<Construct2, Construct3> loadings = new LoadingMatrix<>(indicators, List.of(a, b));
		loadings.selectByMask(x1, a);
		loadings.selectByMask(x2, a);
		loadings.selectByMask(x3, b);
		// Only the covariances, a mean row, the case count 100 and the loadings are passed; every
		// other argument is null or empty.
		SemAlgorithm data = new SemAlgorithm(null, covariances, new Matrix<>(List.of("mean"), indicators), 100, null,
				null, null, Map.of(), null, null, null, null, null, null, loadings, null, null, List.of());

		Model result = new CbsemPcaAlgorithm().estimate(data, new ModelFileSettings());

		// B has one indicator only
		assertEquals(List.of(a), List.copyOf(result.getPcaByConstruct().keySet()));
		double[] eigenvalues = result.getPcaByConstruct().get(a).getEigenvalueTable().getColumn(0);
		Arrays.sort(eigenvalues);
		// A's correlation matrix [[1, 0.6], [0.6, 1]] has eigenvalues 1 - 0.6 = 0.4 and 1 + 0.6 =
		// 1.6; sorting makes the check independent of their order.
		assertArrayEquals(new double[] { 0.4, 1.6 }, eigenvalues, 1e-12);
		double[] all = result.getAnalysis().getEigenvalueTable().getColumn(0);
		// The eigenvalues of the 3 by 3 correlation matrix sum to its trace, 3; the covariances
		// would give 4 + 1 + 9 = 14.
		assertEquals(3, Arrays.stream(all).sum(), 1e-12);
	}
}
