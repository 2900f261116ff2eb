/*
 * Validates a GSCA model by running the shared PathModelValidator2 checks with GSCA element types,
 * plus four private checks on connectivity, duplicate indicator names and measurement model types.
 * Every check reports by hiding the offending element and adding a tracked label, and reads the
 * document from the inherited model field instead of the method's argument.
 */
package com.solrirel.pathmodel.validation;

import java.util.HashSet;
import java.util.stream.Collectors;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.licensing9.Translation;

public final class PathModelValidator6 extends PathModelValidator2 {
	private static ModelElementType[] latentVariableTypes = { ModelElementType.GSCA_LATENT_VARIABLE };
	private static ModelElementType[] manifestVariableTypes = { ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE };

	@Override
	protected void checkDocument(ModelDocument model) {
		// At least two GSCA latent variables are required. The order matters because an element
		// keeps the label of the first check that hides it.
		checkMinimumVariables(2, ModelElementType.GSCA_LATENT_VARIABLE);
		checkCategoricalIndicators(manifestVariableTypes);
		checkNoDataVariables(ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE);
		checkUniqueModelNames(latentVariableTypes);
		checkUniqueReportNames(latentVariableTypes);
		checkUniqueManifestNames();
		checkModelComplete();
		checkIndicatorsConnected(manifestVariableTypes, latentVariableTypes);
		checkIncoherentLatentVariables();
		checkLatentHasIndicators(latentVariableTypes, manifestVariableTypes);
		checkMixedMeasurementModels();
		checkManifestMeasurementTypes();
		checkFormativeManifestSingleLatent();
		checkScaleTypesUniform(manifestVariableTypes, latentVariableTypes);
	}

	private void checkIncoherentLatentVariables() {
		var latentVariables = model.getVariablesOfRole(ModelElementType.GSCA_LATENT_VARIABLE);

		if (!latentVariables.isEmpty()) {
			var start = latentVariables.get(0);
			var collector = new TopologyCollector(ModelElementType.GSCA_LATENT_VARIABLE);
			// Collects the latent variables reachable from the first one. If that count differs
			// from the total, every latent variable is hidden, not only the unreachable ones: with
			// three latents of which only two are linked, all three are hidden. A model without
			// latents is skipped.
			var connectedLatents = collector.collectByType(start);
			if (latentVariables.size() != connectedLatents.size()) {
				latentVariables.forEach(t -> {
					t.setVisible(false);
					t.addTrackedLabel(Translation.PathModelEditor_this_variable_is_part_of_an_incoherent_graph);
				});
			}
		}
	}

	private void checkUniqueManifestNames() {
		var manifestStyleNames = new HashSet<String>();
		for (var node : model.getVariablesOfRole(ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE)) {
			var styleName = node.getStyleName();
			// The first node with a given style name keeps it, and each later node with the same
			// name is hidden. A null style name is tracked like any other name.
			if (manifestStyleNames.contains(styleName)) {
				node.setVisible(false);
				node.addTrackedLabel(Translation.PathModelEditor_this_manifest_variable_is_already_used);
			} else {
				manifestStyleNames.add(styleName);
			}
		}
	}

	private void checkFormativeManifestSingleLatent() {
		model.getVariablesOfRole(ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE).stream()
				.filter(t -> t.countConnected(true, latentVariableTypes) > 1)
				.map(t -> t.outgoingConnections(true, latentVariableTypes))
				.flatMap(t -> t.stream())
				.forEach(t -> {
					t.setVisible(false);
					t.addTrackedLabel(Translation.PathModelEditor_formative_mv_may_only_be_connected_to_one_lv);
				});
	}

	private void checkMixedMeasurementModels() {
		var latentVariables = model.getVariablesOfRole(ModelElementType.GSCA_LATENT_VARIABLE);
		for (var node : latentVariables) {
			if (node.getMeasurementModelType() == ModelType.MIXED) {
				node.setVisible(false);
				node.addTrackedLabel(Translation.PathModelEditor_mixed_measurement_models_not_suppported);
			}
		}
	}

	private void checkManifestMeasurementTypes() {
		var manifestVariables = model.getVariablesOfRole(ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE);
		manifestVariables.forEach(t -> {
			// Collects the distinct measurement model types of the neighbouring latent variables.
			// Neighbours that all share one type give a set of size 1 and pass, while neighbours
			// of two different types give size 2 and the manifest variable is hidden.
			var measureModels = t.neighbours(true, ModelElementType.GSCA_LATENT_VARIABLE)
					.stream()
					.map(ModelNode::getMeasurementModelType)
					.collect(Collectors.toSet());
			if (measureModels.size() > 1) {
				t.setVisible(false);
				t.addTrackedLabel(Translation.PathModelEditor_this_manifest_variable_is_used_in_different_measurment_model_types);
			}
		});
	}

}
