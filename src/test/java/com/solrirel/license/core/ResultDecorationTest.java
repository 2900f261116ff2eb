package com.solrirel.license.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelGraph;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;

/**
 * Results shown on the drawn model: each value lands on the connection or node it belongs to.
 */
class ResultDecorationTest {

	@Test
	void pathValuesLandOnTheirConnectionsAndVectorValuesOnTheirNodes() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "A");
		ModelNode b = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "B");
		model.addVariable(a);
		model.addVariable(b);
		Connection ab = ConnectionFactory.createConnection(a, b, model);
		model.addGroup(ab);
		List<Construct3> constructs = new ModelGraph(model).getLatentGraph(false).getNodes();
		Construct3 ca = constructs.stream().filter(c -> c.getCaption().equals("A")).findFirst().orElseThrow();
		Construct3 cb = constructs.stream().filter(c -> c.getCaption().equals("B")).findFirst().orElseThrow();

		Matrix<Construct3, Construct3> paths = new AdjacencyMatrix<>(List.of(ca, cb));
		paths.setValue(ca, cb, 0.4);
		Matrix<Construct3, String> r2 = new Matrix<>(List.of(ca, cb), List.of("R²"));
		r2.setValue(cb, "R²", 0.16);

		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");
		report.addResultChart(0, ReportOutput.values()[0], List.of(paths), List.of(r2));

		Decoration decoration = report.getCharts().get(0);
		Map<java.util.UUID, Decoration.DecorationData> byElement = decoration.getDatas().stream()
				.collect(Collectors.toMap(Decoration.DecorationData::getNodeOrConnectionId, d -> d));
		assertArrayEquals(new Double[] { 0.4 }, byElement.get(ab.getId()).getPrimaryValues());
		assertArrayEquals(new Double[] { 0.16 }, byElement.get(b.getId()).getSecondaryValues());
		// A pair of constructs with no connection between them has nowhere to show its value.
		assertEquals(3, byElement.size());
	}
}
