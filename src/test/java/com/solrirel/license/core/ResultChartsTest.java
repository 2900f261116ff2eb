/*
 * Checks how a report model turns result matrices into chart decorations on model elements and how
 * the result view writes them as labels. Constructs are dynamic proxies carrying only an id and a
 * caption. The report is filled through addResultChart or addResultCharts with an output kind,
 * then read back per navigation node type, where each data entry names a node or connection id and
 * its primary values. The last two tests render a real model document from a correlation matrix so
 * the labels can be read off its connections.
 */
package com.solrirel.license.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;
import com.solrirel.license6.MagicConstruct;
import com.solrirel.license6.Sources;
import com.solrirel.licensing.actions.EditorTool;

class ResultChartsTest {

	/** A construct of the estimated model with only an id and a caption. */
	private static Construct3 construct(String caption) {
		return construct(caption, UUID.randomUUID());
	}

	/**
	 * The proxy answers only the id, the caption, toString and a hashCode from the id; equals is
	 * identity, so two proxies with the same id are still different keys. Every other method
	 * returns null, which throws for methods with a primitive return type.
	 */
	private static Construct3 construct(String caption, UUID id) {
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
		// A square matrix with source constructs by row and targets by column; only the A -> B
		// cell is set, the others stay zero.
		Matrix<Construct3, Construct3> paths = new Matrix<>(List.of(a, b), List.of(a, b));
		paths.setValue(a, b, 0.5);
		// R² is a one-column table with one row per endogenous construct, so only B carries a
		// value.
		Matrix<Construct3, String> rSquare = new Matrix<>(List.of(b), List.of("R²"));
		rSquare.set(0, 0, 0.25);
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");

		// Path coefficients land under INNER_MODEL on the connection id derived from source and
		// target ids, and R² under CONSTRUCT on the construct's own id.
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

		// A list of matrices, one per group, gives one data entry per cell with one primary value
		// per group in list order: 0.5 from the first, 0.3 from the second.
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
		// Three cells are NaN; cell (0, 1), A -> B, keeps its zero and is still drawn, because for
		// p values NaN, not zero, marks an absent path.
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
	void anInteractionTermsPathIsDrawnOnTheModerationsArrowAQuadraticEffectsOnItsNode() {
		Construct3 x = construct("X");
		Construct3 m = construct("M");
		Construct3 y = construct("Y");
		// M moderates X -> Y; X's quadratic effect on Y
		Connection arrow = new Connection(UUID.randomUUID(), ModelElementType.CONNECTION_FOR_PLS_MODERATION, null, null);
		// The interaction term is built from M and X with a Group2 naming M, the target Y, the
		// moderated X and the arrow, so its path is drawn on that arrow's id rather than on a
		// connection between two constructs.
		MagicConstruct term = MagicConstruct.create(Sources.combine(m, x), new Group2(m, y, List.of(x), arrow), true, false);
		ModelNode node = ConnectionFactory.createNode(ModelElementType.QUADRATIC_EFFECT, ConnectionFactory.createContext(SemModelType.PLS), "X x X");
		// The quadratic term is tied to the node made for the quadratic effect, and its path is
		// drawn on that node's id.
		MagicConstruct square = MagicConstruct.create(new Hierarchy(x, List.of(y), node), null);
		Matrix<Construct3, Construct3> paths = new Matrix<>(List.of(x, term, square), List.of(y));
		paths.setValue(x, y, 0.6);
		paths.setValue(term, y, 0.3);
		paths.setValue(square, y, -0.1);
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");

		report.addResultChart(ReportOutput.PLS_PATH_COEFFICIENTS, paths);

		// Entries follow the row order of the path matrix: X at 0, the interaction term at 1, the
		// quadratic term at 2.
		Decoration drawn = report.getChartsFor(NavigationNodeType.INNER_MODEL).get(0);
		assertEquals(arrow.getId(), drawn.getDatas().get(1).getNodeOrConnectionId());
		assertArrayEquals(new Double[] { 0.3 }, drawn.getDatas().get(1).getPrimaryValues());
		assertEquals(node.getId(), drawn.getDatas().get(2).getNodeOrConnectionId());
	}

	/** The report's chart of the constructs' values, drawn on the model as the result chosen in the editor. */
	private static void render(ModelDocument document, AlgorithmType type, ReportOutput output, NavigationNodeType choice,
			List<Construct3> constructs, double[][] values) {
		// Copies the values cell by cell into a square construct matrix; both loops run to
		// values.length, so values must be square with as many rows as there are constructs.
		Matrix<Construct3, Construct3> matrix = new Matrix<>(constructs, constructs);
		for (int i = 0; i < values.length; i++)
			for (int j = 0; j < values.length; j++)
				matrix.set(i, j, values[i][j]);
		ReportModel report = new ReportModel(type, "model");
		report.addResultChart(output, matrix);
		// The result view gets the one document and the report under the key "all"; the choice
		// property for the node type is fetched before render, so the labels follow that choice.
		ResultViewModel result = new ResultViewModel(type, "project", "model", null, "data", List.of(document), Map.of("all", report));
		result.getChoiceProperty(choice);
		result.render();
	}

	@Test
	void correlationsAreDrawnOnceOnTheCorrelationConnectionBetweenTwoConstructsAndOnNoPath() {
		ModelDocument document = ConnectionFactory.createContext(SemModelType.CBSEM);
		List<ModelNode> nodes = List.of("X", "Y", "Z").stream()
				.map(name -> ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, document, name)).toList();
		nodes.forEach(document::addVariable);
		Connection path = ConnectionFactory.createConnection(nodes.get(0), nodes.get(1), document, EditorTool.CONNECTION);
		Connection correlation = ConnectionFactory.createConnection(nodes.get(0), nodes.get(2), document, EditorTool.CBSEM_CORRELATION_CONNECTION);
		document.addGroup(path);
		document.addGroup(correlation);
		// The proxies reuse the node ids, so the report's values can be matched to the document's
		// nodes and connections.
		List<Construct3> constructs = nodes.stream().map(node -> construct(node.getName(), node.getId())).toList();
		// the symmetric correlation matrix of the constructs
		double[][] values = { { 1, 0.585, 0.611 }, { 0.585, 1, 0.357 }, { 0.611, 0.357, 1 } };

		render(document, AlgorithmType.CBSEM_BASIC, ReportOutput.CBSEM_CORRELATIONS_LV, NavigationNodeType.CORRELATIONS, constructs, values);

		// X–Z has a correlation connection and gets 0.611; X–Y has only a path, so its label must
		// stay empty even though the matrix holds 0.585 for that pair.
		assertEquals(NumberFormats.format(0.611), correlation.getLabel().getText());
		assertTrue(path.getLabel().getText() == null || path.getLabel().getText().isEmpty(), path.getLabel().getText());
	}

	@Test
	void innerModelCorrelationsStandOnceOnEachPathAndTheTermsWithTheModeratedConstructOnTheModerationsArrow() {
		ModelDocument document = ConnectionFactory.createContext(SemModelType.PLS);
		List<ModelNode> nodes = List.of("X", "M", "Y").stream()
				.map(name -> ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, document, name)).toList();
		nodes.forEach(document::addVariable);
		Connection xy = ConnectionFactory.createConnection(nodes.get(0), nodes.get(2), document, EditorTool.CONNECTION);
		Connection my = ConnectionFactory.createConnection(nodes.get(1), nodes.get(2), document, EditorTool.CONNECTION);
		document.addGroup(xy);
		document.addGroup(my);
		Connection arrow = ConnectionFactory.createConnection(ModelElementType.CONNECTION_FOR_PLS_MODERATION, nodes.get(1), xy.getLabelAnchor(), document);
		document.addGroup(arrow);
		List<Construct3> constructs = new ArrayList<>(nodes.stream().map(node -> construct(node.getName(), node.getId())).toList());
		// The interaction term of M and X is appended as the fourth construct, matching the fourth
		// row and column of the values.
		constructs.add(MagicConstruct.create(Sources.combine(constructs.get(1), constructs.get(0)),
				new Group2(constructs.get(1), constructs.get(2), List.of(constructs.get(0)), arrow), true, false));
		// the symmetric correlation matrix of X, M, Y and the term X x M
		double[][] values = { { 1, 0.251, 0.580, 0.013 }, { 0.251, 1, 0.379, -0.004 }, { 0.580, 0.379, 1, 0.152 }, { 0.013, -0.004, 0.152, 1 } };

		render(document, AlgorithmType.PLS, ReportOutput.PLS_INNER_MODEL_CORRELATIONS, NavigationNodeType.INNER_MODEL, constructs, values);

		// Each path shows its correlation once: X–Y 0.580 on xy, M–Y 0.379 on my, and the term's
		// correlation with Y, 0.152, on the moderation arrow.
		assertEquals(NumberFormats.format(0.580), xy.getLabel().getText());
		assertEquals(NumberFormats.format(0.379), my.getLabel().getText());
		assertEquals(NumberFormats.format(0.152), arrow.getLabel().getText());
	}
}
