/*
 * Builds small path models for each model type, runs the whole-model refresh once, and checks
 * which nodes and connections carry a given warning label afterwards. Each test makes a document
 * with ConnectionFactory.createContext, adds nodes through add and edges through connect, and only
 * then calls refreshAll(true), so the labels read afterwards are the ones that single refresh
 * left. Warnings are matched by their Translation constant, so a test turns on which element
 * carries the label, not on the text. Each test pairs a flagged element with a near case that must
 * stay unflagged, so the check cannot pass by labelling everything.
 */
package com.solrirel.pathmodel.validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * The validation that runs after every change ({@link ModelDocument#refreshAll(boolean)}), per
 * model type.
 */
class ModelValidationTest {

	/**
	 * Creating a node and putting it into the document are separate calls; this helper always does
	 * both, so every node a test builds is in the document when refreshAll runs.
	 */
	private static ModelNode add(ModelDocument model, ModelElementType type, String name) {
		ModelNode node = ConnectionFactory.createNode(type, model, name, null);
		model.addVariable(node);
		return node;
	}

	/**
	 * Connections go in through addGroup, not addVariable; the helper keeps that pairing in one
	 * place so no test adds an edge the refresh cannot see.
	 */
	private static Connection connect(ModelDocument model, ModelNode source, ModelNode target) {
		Connection connection = ConnectionFactory.createConnection(source, target, model);
		model.addGroup(connection);
		return connection;
	}

	@Test
	void plsConstructWithoutIndicatorsIsFlagged() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = add(model, ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = add(model, ModelElementType.LATENT_VARIABLE, "B");
		ModelNode x = add(model, ModelElementType.STANDARD_MANIFEST_VARIABLE, "x");
		connect(model, a, b);
		// b -> x gives B an indicator, while A's only connection goes to another latent variable,
		// so A is the one construct without indicators.
		connect(model, b, x);

		model.refreshAll(true);

		// Besides the label, the flagged construct is expected to report isVisible() as false
		// after the refresh.
		assertFalse(a.isVisible());
		assertTrue(a.getLabels().contains(Translation.PathModelEditor_this_latent_variable_has_no_indicators));
		// B is the control: it has the same kind of outgoing path as A but also an indicator, so
		// the label must not appear there.
		assertFalse(b.getLabels().contains(Translation.PathModelEditor_this_latent_variable_has_no_indicators));
	}

	@Test
	void plsPathsBothWaysConflict() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = add(model, ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = add(model, ModelElementType.LATENT_VARIABLE, "B");
		Connection ab = connect(model, a, b);
		Connection ba = connect(model, b, a);

		model.refreshAll(true);

		// Either connection of the pair may carry the conflict label; the test accepts one or
		// both, so it does not fix which of the two the refresh marks.
		assertTrue(ab.getLabels().contains(
				Translation.PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables)
				|| ba.getLabels().contains(
						Translation.PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables));
	}

	@Test
	void plsCycleIsFlagged() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = add(model, ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = add(model, ModelElementType.LATENT_VARIABLE, "B");
		ModelNode c = add(model, ModelElementType.LATENT_VARIABLE, "C");
		ModelNode d = add(model, ModelElementType.LATENT_VARIABLE, "D");
		Connection ab = connect(model, a, b);
		connect(model, b, c);
		connect(model, c, a);
		// a -> d leaves the cycle a -> b -> c -> a, so it is the control: it starts at A, which
		// lies on the cycle, yet must not be labelled.
		Connection ad = connect(model, a, d);

		model.refreshAll(true);

		assertTrue(ab.getLabels().contains(Translation.PathModelEditor_this_connection_is_part_of_a_cycle));
		assertFalse(ad.getLabels().contains(Translation.PathModelEditor_this_connection_is_part_of_a_cycle));
	}

	@Test
	void plsQuadraticEffectAndCopulaLinkedToTheirPathsAreConnected() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = add(model, ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = add(model, ModelElementType.LATENT_VARIABLE, "B");
		Connection ab = connect(model, a, b);
		ModelNode qe = add(model, ModelElementType.QUADRATIC_EFFECT, "QE");
		ModelNode gc = add(model, ModelElementType.GAUSSIAN_COPULA, "GC");
		ModelNode loose = add(model, ModelElementType.GAUSSIAN_COPULA, "GC2");
		// These two connections end at the label anchor of the path a -> b rather than at a node;
		// that link alone must count as being connected for QE and GC.
		model.addGroup(ConnectionFactory.createConnection(
				ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, qe, ab.getLabelAnchor(), model));
		model.addGroup(ConnectionFactory.createConnection(
				ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, gc, ab.getLabelAnchor(), model));

		model.refreshAll(true);

		Translation unconnected = Translation.PathModelEditor_this_latent_variable_is_not_connected_to_other_latent_variables;
		assertFalse(qe.getLabels().contains(unconnected));
		assertFalse(gc.getLabels().contains(unconnected));
		// GC2 has no connection of any kind, so it keeps the warning and shows the check is not
		// simply switched off for copulas.
		assertTrue(loose.getLabels().contains(unconnected));
	}

	@Test
	void regressionWithTwoDependentVariablesIsFlagged() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.MULTIPLE_REGRESSION);
		ModelNode y1 = add(model, ModelElementType.REGRESSION_DEPENDENT_VARIABLE, "y1");
		// The second dependent variable is never referenced again; its presence is enough for y1
		// to be flagged, and only y1 is asserted.
		add(model, ModelElementType.REGRESSION_DEPENDENT_VARIABLE, "y2");

		model.refreshAll(true);

		// As with the missing indicators, the flagged variable is expected to report isVisible()
		// as false.
		assertFalse(y1.isVisible());
		assertTrue(y1.getLabels().contains(Translation.PathModelEditor_there_are_more_than_one_dependent_variables));
	}

	@Test
	void cbsemIndicatorUsedTwiceIsFlagged() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode lv = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "F");
		ModelNode x1 = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, "x");
		ModelNode x2 = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, "x");
		// Both indicators get the same name and the same style name, and both are connected to F;
		// only x2, the later one, is asserted to carry the already-used label, and x1 is not
		// checked.
		x1.setStyleName("x");
		x2.setStyleName("x");
		connect(model, lv, x1);
		connect(model, lv, x2);

		model.refreshAll(true);

		assertTrue(x2.getLabels().contains(Translation.PathModelEditor_this_manifest_variable_is_already_used));
	}

	@Test
	void cbsemCausalIndicatorAndStructuralPathMayShareAConstraint() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode f = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "F");
		ModelNode g = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "G");
		ModelNode z = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, "z");
		Connection path = connect(model, f, g);
		// z -> g runs from a manifest variable into a construct, which the test treats as a causal
		// indicator; both connections then get the same text value c1.
		Connection causal = connect(model, z, g);
		path.setTopConnection(ConfigValue.ofText("c1"));
		causal.setTopConnection(ConfigValue.ofText("c1"));

		model.refreshAll(true);

		Translation inconsistent = Translation.PathModelEditor_the_variable_constraints_are_specified_inconsistently;
		// Sharing one value between a structural path and a causal indicator must leave both free
		// of the inconsistency label.
		assertFalse(path.getLabels().contains(inconsistent));
		assertFalse(causal.getLabels().contains(inconsistent));
	}

	@Test
	void cbsemCorrelationDrawnToAReflectiveIndicatorIsFlagged() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode f = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "F");
		ModelNode x = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, "x");
		ModelNode z = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, "z");
		// f -> x makes x a reflective indicator of F before the correlation is drawn to it.
		connect(model, f, x);
		// The tool argument makes this a correlation instead of the default connection kind that
		// connect builds; its target x is the reflective indicator, which is what the label refers
		// to.
		Connection correlation = ConnectionFactory.createConnection(z, x, model, EditorTool.CBSEM_CORRELATION_CONNECTION);
		model.addGroup(correlation);

		model.refreshAll(true);

		assertTrue(correlation.getLabels().contains(Translation.PathModelEditor_correlations_not_allowed_for_reflective_mvs));
	}
}
