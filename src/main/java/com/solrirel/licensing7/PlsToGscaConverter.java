/*
 * Sets up the shared diagram conversion to turn a PLS diagram into a GSCA diagram, using a fixed
 * type mapping with node grouping turned on.
 */
package com.solrirel.licensing7;

import static com.solrirel.api.model.ModelElementType.*;
import static com.solrirel.api.model.SemModelType.GSCA;
import static com.solrirel.api.model.SemModelType.PLS;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;

/**
 * Converts a PLS diagram into a GSCA diagram
 *
 */
public class PlsToGscaConverter extends AbstractDiagramConverter {

	/**
	 * Gaussian copula and quadratic effect nodes, and their connection types, map to themselves,
	 * so they keep their type in the GSCA diagram; types absent from this map are not copied.
	 */
	private static Map<ModelElementType, ModelElementType> plsTypeMapping = Map.of(//
			LATENT_VARIABLE, GSCA_LATENT_VARIABLE, //
			STANDARD_MANIFEST_VARIABLE, GSCA_STANDARD_MANIFEST_VARIABLE, //
			CONNECTION_BETWEEN_LV_AND_LV, GSCA_CONNECTION_BETWEEN_LV_AND_LV, //
			CONNECTION_BETWEEN_LV_AND_MV, GSCA_CONNECTION_BETWEEN_LV_AND_MV, //
			CONNECTION_FOR_PLS_MODERATION, CONNECTION_FOR_GSCA_MODERATION, //
			GAUSSIAN_COPULA, GAUSSIAN_COPULA, //
			QUADRATIC_EFFECT, QUADRATIC_EFFECT, //
			CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,//
			CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, //
			CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, //
			CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION//
	);

	public PlsToGscaConverter() {
		// With true, a styled manifest variable shared by several connections is split, so each
		// further connection gets its own copy placed at the same bounds.
		super(PLS, GSCA, plsTypeMapping, true);
	}

	
}
