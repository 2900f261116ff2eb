/*
 * Files each labeled connection and variable of a model under the parameter matrix it belongs to,
 * keyed by label name, then hides and tags every element whose label name appears under two
 * different matrices. validateConstraints drives the work, using connectionParameterOf for
 * connections and varianceParameterOf for variables; elements mapped to null stay out of the
 * check. Both helpers throw LicenseArgumentException for a model type they do not list.
 */
package com.solrirel.pathmodel.validation;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.booking.model.CalculationInputBuilder.MatrixType;
import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConstraintConsistencyChecker {

	/**
	 * Outer key is the matrix and inner key the label name; a name reused within one matrix only
	 * grows its list and is never flagged.
	 */
	private Map<MatrixType, Map<String, List<ModelElement>>> constraintsByParameter = new HashMap<>();

	/**
	 * Seeding an inner map for every MatrixType lets later lookups on the outer map skip null
	 * checks.
	 */
	public ConstraintConsistencyChecker() {
		for (MatrixType parameter : MatrixType.values()) {
			constraintsByParameter.put(parameter, new HashMap<>());
		}
	}

	public void validateConstraints(ModelDocument model) {

		model.streamGroups()
				.filter(group -> group.getTopConnection().hasText())
				.forEach(group -> {
					ConfigValue label = group.getTopConnection();
					MatrixType parameter = connectionParameterOf(group);

					if (parameter != null) {
						Map<String, List<ModelElement>> constraints = constraintsByParameter.get(parameter);
						// putIfAbsent followed by get keeps one list per name, so a second element
						// with the same label appends rather than replaces.
						constraints.putIfAbsent(label.getName(), new ArrayList<>());
						constraints.get(label.getName()).add(group);
					}
				});

		model.streamVariables()
				.filter(node -> node.getTopConnection().hasText())
				.forEach(node -> {
					ConfigValue label = node.getTopConnection();
					MatrixType parameter = varianceParameterOf(node);

					if (parameter != null) {
						Map<String, List<ModelElement>> constraints = constraintsByParameter.get(parameter);
						constraints.putIfAbsent(label.getName(), new ArrayList<>());
						constraints.get(label.getName()).add(node);
					}
				});

		// A set, because each pair of matrices is visited twice, once in each order, and one
		// element can clash in several pairs.
		Set<ModelElement> invisible = new HashSet<>();

		/*
		 * Constraints consistency: the same constraint name must not be used in different parameter matrices.
		 */

		for (MatrixType parameter1 : MatrixType.values()) {
			for (MatrixType parameter2 : MatrixType.values()) {
				if (parameter1 != parameter2) {
					Set<String> keySet1 = constraintsByParameter.get(parameter1).keySet();
					Set<String> keySet2 = constraintsByParameter.get(parameter2).keySet();
					Set<String> duplicates = new HashSet<>(keySet1);
					duplicates.retainAll(keySet2);
					// Example: a latent-to-latent path labeled a goes under BETA and an error-term
					// correlation labeled a under THETA; a is in both key sets, so both elements
					// land in invisible.
					duplicates.forEach(key -> {
						constraintsByParameter.get(parameter1).get(key).forEach(invisible::add);
						constraintsByParameter.get(parameter2).get(key).forEach(invisible::add);
					});
				}
			}
		}

		// Flagging runs after all comparisons, so each element is hidden and labeled once however
		// many clashes it has.
		invisible.forEach(element -> {
			element.setVisible(false);
			element.addTrackedLabel(
					Translation.PathModelEditor_the_variable_constraints_are_specified_inconsistently
			);
		});
	}

	private MatrixType varianceParameterOf(ModelNode node) {
		switch (node.getModelType()) {
			case CBSEM_LATENT_VARIABLE: {
				return MatrixType.PSI;
			}
			case CBSEM_STANDARD_MANIFEST_VARIABLE: {
				// PSI applies only when countConnected finds a latent variable but
				// countIncomingOfType finds none; any other manifest variable gets no matrix.
				boolean connectedToLatent = node.countConnected(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;
				boolean incomingFromLatent = node.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;

				if (connectedToLatent && !incomingFromLatent) {
					return MatrixType.PSI;
				}
				return null;
			}
			case CBSEM_ERROR_TERM:
				// An error term linked to a standard manifest variable goes under PSI, any other
				// under THETA.
				boolean connectedToStandardManifestVariable = node.countLinked(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) > 0;
				return (connectedToStandardManifestVariable)
						? MatrixType.PSI
						: MatrixType.THETA;
		}
		throw new LicenseArgumentException();
	}

	private MatrixType connectionParameterOf(Connection connection) {
		switch (connection.getModelType()) {
			case CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM: {
				// Returning null here and for the other unmapped types keeps those connections out
				// of the comparison.
				return null;
			}
			case CBSEM_CONNECTION_BETWEEN_LV_AND_LV: {
				return MatrixType.BETA;
			}
			case CBSEM_CONNECTION_BETWEEN_LV_AND_MV: {
				// The source's type decides the matrix: BETA when it is a standard manifest
				// variable, LAMBDA otherwise.
				boolean metric = connection.getSource().getModelType() == ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE;
				return (metric) ? MatrixType.BETA : MatrixType.LAMBDA;
			}
			case CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM: {
				return null;
			}
			case CBSEM_CONNECTION_BETWEEN_MV_AND_MV: {
				return null;
			}
			case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM: {
				return MatrixType.THETA;
			}
			case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV: {
				return null;
			}
			case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV: {
				return null;
			}
			case CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV: {
				return MatrixType.PSI;
			}
			case CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV: {
				return null;
			}
			case CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV: {
				ModelNode node1 = connection.getSource();
				boolean sourceConnected = node1.countConnected(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;
				boolean sourceIncoming = node1.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;
				ModelNode node2 = connection.getTarget();
				boolean targetConnected = node2.countConnected(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;
				boolean targetIncoming = node2.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;
				// Both ends must pass the same test used for manifest variables in varianceParameterOf,
				// otherwise the connection is skipped.
				if (sourceConnected && !sourceIncoming && targetConnected && !targetIncoming) {
					return MatrixType.PSI;
				}
				return null;
			}
		}
		// Any connection type not listed throws rather than being skipped.
		throw new LicenseArgumentException();
	}

}
