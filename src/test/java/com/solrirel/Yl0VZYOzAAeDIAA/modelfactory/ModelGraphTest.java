/*
 * Builds small drawn models through ConnectionFactory and checks what ModelGraph derives from
 * them: the table of indicators against constructs, and the parameter settings. The add and
 * connect helpers register each node and connection on the document, so ModelGraph reads them with
 * the rest of the model. The cell helper looks a value up by the captions of its row and column
 * keys rather than by position, so the assertions do not depend on key order. The second test puts
 * values on connections and on an error term of a CBSEM model and checks where each one lands.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.ParameterSettings;

/**
 * The calculation model read from a drawn model: which indicators load on which constructs, and
 * the start values and constraints of the parameters.
 */
class ModelGraphTest {

	/**
	 * Creates a node of the given type and caption, registers it on the model with addVariable,
	 * and returns it so connections and settings can refer to it.
	 */
	private static ModelNode add(ModelDocument model, ModelElementType type, String name) {
		ModelNode node = ConnectionFactory.createNode(type, model, name);
		model.addVariable(node);
		return node;
	}

	private static Connection connect(ModelDocument model, ModelNode source, ModelNode target) {
		Connection connection = ConnectionFactory.createConnection(source, target, model);
		model.addGroup(connection);
		return connection;
	}

	/**
	 * Finds the first row key and the first column key whose captions match, takes their indexes
	 * and reads the value there; orElseThrow fails the test when a caption is absent.
	 */
	private static <R, C> double cell(LoadingMatrix<Construct2, Construct3> table, String row, String column) {
		int r = table.getRowKeys().indexOf(table.getRowKeys().stream().filter(k -> k.getCaption().equals(row)).findFirst().orElseThrow());
		int c = table.getColumnKeys().indexOf(table.getColumnKeys().stream().filter(k -> k.getCaption().equals(column)).findFirst().orElseThrow());
		return table.get(r, c);
	}

	@Test
	void loadingsFollowTheArrowsBetweenConstructsAndIndicators() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = add(model, ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = add(model, ModelElementType.LATENT_VARIABLE, "B");
		ModelNode a1 = add(model, ModelElementType.STANDARD_MANIFEST_VARIABLE, "a1");
		ModelNode b1 = add(model, ModelElementType.STANDARD_MANIFEST_VARIABLE, "b1");
		connect(model, a, a1);
		connect(model, b1, b);
		connect(model, a, b);

		LoadingMatrix<Construct2, Construct3> table = new ModelGraph(model).getLatentMeasuredTable();

		// The sign follows the arrow's direction: A to a1 gives 1.0, and b1 into B gives -1.0. The
		// a1 row holds 0.0 under B because a1 has no arrow to B.
		assertEquals(1.0, cell(table, "a1", "A"));
		assertEquals(-1.0, cell(table, "b1", "B"));
		assertEquals(0.0, cell(table, "a1", "B"));
	}

	@Test
	void parameterSettingsTakeConstraintsStartValuesAndErrorVariances() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode f = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "F");
		ModelNode x1 = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, "x1");
		ModelNode x2 = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, "x2");
		ModelNode e1 = add(model, ModelElementType.CBSEM_ERROR_TERM, "e1");
		Connection fx1 = connect(model, f, x1);
		Connection fx2 = connect(model, f, x2);
		Connection ex1 = connect(model, e1, x1);
		// Values are given as text: 1 on the top of F to x1, 0.7 on the bottom of F to x2, 0.3 on
		// the top of the error term node e1, and 1 on the top of e1 to x1.
		fx1.setTopConnection(ConfigValue.ofText("1"));
		fx2.setBottomConnection(ConfigValue.ofText("0.7"));
		e1.setTopConnection(ConfigValue.ofText("0.3"));
		ex1.setTopConnection(ConfigValue.ofText("1"));

		ParameterSettings settings = new ModelGraph(model).buildParameterSettings();

		// A connection setting is found by the ids of its two ends and the connection's model
		// type; a top value becomes its constraint and a bottom value its start value.
		assertEquals(1.0, settings.findConnectionSetting(f.getId(), x1.getId(), fx1.getModelType()).orElseThrow()
				.getConstraint().getNumber());
		assertEquals(0.7, settings.findConnectionSetting(f.getId(), x2.getId(), fx2.getModelType()).orElseThrow()
				.getStartValue());
		// The error term's values are kept on the indicator x1's node setting: the node's top
		// value becomes the error variance, and the top value of e1 to x1 becomes the error
		// constraint.
		ParameterSettings.Setting indicator = settings.findNodeSetting(x1.getId()).orElseThrow();
		assertEquals(0.3, indicator.getErrorTermVariance().getNumber());
		assertEquals(1.0, indicator.getErrorTermConstraint().getNumber());
	}
}
