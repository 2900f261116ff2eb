package com.solrirel.license.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;

class ResultChartsTest {

	/** A construct of the estimated model with only an id and a caption. */
	private static Construct3 construct(String caption) {
		UUID id = UUID.randomUUID();
		return (Construct3) Proxy.newProxyInstance(Construct3.class.getClassLoader(), new Class<?>[] { Construct3.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getId" -> id;
				case "getCaption", "toString" -> caption;
				case "hashCode" -> id.hashCode();
				case "equals" -> proxy == args[0];
				default -> null;
				});
	}

	@Test
	void pathCoefficientsAreDrawnOnTheConnectionsAndRSquaresOnTheConstructs() {
		Construct3 a = construct("A");
		Construct3 b = construct("B");
		Matrix<Construct3, Construct3> paths = new Matrix<>(List.of(a, b), List.of(a, b));
		paths.setValue(a, b, 0.5);
		Matrix<Construct3, String> rSquare = new Matrix<>(List.of(b), List.of("R²"));
		rSquare.set(0, 0, 0.25);
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");

		report.addResultChart(ReportOutput.PLS_PATH_COEFFICIENTS, paths);
		report.addResultCharts(ReportOutput.PLS_R_SQUARE, rSquare);

		Decoration onPaths = report.getChartsFor(NavigationNodeType.INNER_MODEL).get(0);
		// the zeros of constructs without a path are no connection
		assertEquals(1, onPaths.getDatas().size());
		assertEquals(ChartFactory.connectionId(a.getId(), b.getId()), onPaths.getDatas().get(0).getNodeOrConnectionId());
		assertArrayEquals(new Double[] { 0.5 }, onPaths.getDatas().get(0).getPrimaryValues());
		Decoration onConstructs = report.getChartsFor(NavigationNodeType.CONSTRUCT).get(0);
		assertEquals(b.getId(), onConstructs.getDatas().get(0).getNodeOrConnectionId());
		assertArrayEquals(new Double[] { 0.25 }, onConstructs.getDatas().get(0).getPrimaryValues());
	}

	@Test
	void eachGroupGivesOneValueOfAnElement() {
		Construct3 a = construct("A");
		Construct3 b = construct("B");
		Matrix<Construct3, Construct3> group1 = new Matrix<>(List.of(a, b), List.of(a, b));
		group1.setValue(a, b, 0.5);
		Matrix<Construct3, Construct3> group2 = new Matrix<>(List.of(a, b), List.of(a, b));
		group2.setValue(a, b, 0.3);
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");

		report.addResultChart(ReportOutput.PLS_PATH_COEFFICIENTS, List.of(group1, group2));

		assertArrayEquals(new Double[] { 0.5, 0.3 },
				report.getChartsFor(NavigationNodeType.INNER_MODEL).get(0).getDatas().get(0).getPrimaryValues());
	}

	@Test
	void aPValueOfZeroIsDrawnOnItsConnectionWhereUnconnectedCellsAreEmpty() {
		Construct3 a = construct("A");
		Construct3 b = construct("B");
		// bootstrapped p values: 0 where t is very large, empty (NaN) where nothing is connected
		Matrix<Construct3, Construct3> pValues = new Matrix<>(List.of(a, b), List.of(a, b));
		pValues.set(0, 0, Double.NaN);
		pValues.set(1, 0, Double.NaN);
		pValues.set(1, 1, Double.NaN);
		ReportModel report = new ReportModel(AlgorithmType.BOOTSTRAPPING, "model");

		report.addResultChart(ReportOutput.BOOTSTRAPPING_P_VALUES, pValues);

		Decoration drawn = report.getChartsFor(NavigationNodeType.INNER_MODEL).get(0);
		assertEquals(1, drawn.getDatas().size());
		assertEquals(ChartFactory.connectionId(a.getId(), b.getId()), drawn.getDatas().get(0).getNodeOrConnectionId());
		assertArrayEquals(new Double[] { 0.0 }, drawn.getDatas().get(0).getPrimaryValues());
	}

	@Test
	void anInteractionTermsPathIsDrawnOnTheModerationsArrow() {
		Construct3 x = construct("X");
		Construct3 m = construct("M");
		Construct3 y = construct("Y");
		com.solrirel.U7pDh4gn4SwUebk.model.Connection arrow = new com.solrirel.U7pDh4gn4SwUebk.model.Connection(UUID.randomUUID(),
				com.solrirel.api.model.ModelElementType.CONNECTION_FOR_PLS_MODERATION, null, null);
		com.solrirel.license6.MagicConstruct term = com.solrirel.license6.MagicConstruct.create(
				com.solrirel.license6.Sources.combine(m, x), new com.solrirel.license6.Group2(m, y, List.of(x), arrow), true, false);
		Matrix<Construct3, Construct3> paths = new Matrix<>(List.of(x, term), List.of(y));
		paths.setValue(x, y, 0.6);
		paths.setValue(term, y, 0.3);
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");

		report.addResultChart(ReportOutput.PLS_PATH_COEFFICIENTS, paths);

		Decoration drawn = report.getChartsFor(NavigationNodeType.INNER_MODEL).get(0);
		assertEquals(arrow.getId(), drawn.getDatas().get(1).getNodeOrConnectionId());
		assertArrayEquals(new Double[] { 0.3 }, drawn.getDatas().get(1).getPrimaryValues());
	}
}
