/*
 * Runs the shared PathModelValidator2 checks for PLS models, passing in which element types act as
 * indicators, latent variables and named constructs. Only latent variables take part in the
 * connection checks, while quadratic effects and Gaussian copulas also count in the checks for
 * unique names.
 */
package com.solrirel.pathmodel.validation;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * Checks a PLS path model with the shared checks of {@link PathModelValidator2}, on the PLS
 * element types. The order matters as in the other validators: an element keeps the label of the
 * first check that hides it first.
 */
public final class PathModelValidator4 extends PathModelValidator2 {
	private static ModelElementType[] latentVariableTypes = { ModelElementType.LATENT_VARIABLE };
	private static ModelElementType[] constructTypes = { ModelElementType.LATENT_VARIABLE,
			ModelElementType.QUADRATIC_EFFECT, ModelElementType.GAUSSIAN_COPULA };
	private static ModelElementType[] manifestVariableTypes = { ModelElementType.STANDARD_MANIFEST_VARIABLE };

	@Override
	protected void checkDocument(ModelDocument model) {
		// The checks are called without the document. As the private checks in PathModelValidator6
		// show, they read it from a model field inherited from the base class.
		checkCategoricalIndicators(manifestVariableTypes);
		checkNoDataVariables(ModelElementType.STANDARD_MANIFEST_VARIABLE);
		checkUniqueModelNames(constructTypes);
		checkUniqueReportNames(constructTypes);
		checkModelComplete();
		checkIndicatorsConnected(manifestVariableTypes, latentVariableTypes);
		checkLatentHasIndicators(latentVariableTypes, manifestVariableTypes);
		checkDuplicateConnections(latentVariableTypes, manifestVariableTypes);
		checkScaleTypesUniform(manifestVariableTypes, latentVariableTypes);
		checkLatentConnectivity();
		checkConflictingConnections();
		checkCycles();
	}
}
