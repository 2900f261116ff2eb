/*
 * Sets up the shared diagram conversion to turn a GSCA diagram into a PROCESS diagram, supplying
 * only the type mapping and the grouping flag.
 */
package com.solrirel.licensing7;

import static com.solrirel.api.model.ModelElementType.*;
import static com.solrirel.api.model.SemModelType.GSCA;
import static com.solrirel.api.model.SemModelType.PROCESS;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;

/**
 * Converts a GSCA diagram into a PROCESS diagram
 * 
 *
 */
public class GscaToProcessConverter  extends AbstractDiagramConverter {

	/**
	 * The keys decide what gets copied: the base class splits them into node and connection types
	 * and copies only original elements of those types, and Map.of rejects any duplicate key when
	 * the class loads.
	 */
	private static Map<ModelElementType, ModelElementType> processTypeMapping = Map.of(//
			GSCA_LATENT_VARIABLE, PROCESS_MODEL_LATENT_VARIABLE, //
			GSCA_STANDARD_MANIFEST_VARIABLE, PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, //
			GSCA_CONNECTION_BETWEEN_LV_AND_LV, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, //
			GSCA_CONNECTION_BETWEEN_LV_AND_MV, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, //
			QUADRATIC_EFFECT, PROCESS_MODEL_QUADRATIC_EFFECT, //
			CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,//
			CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, //
			CONNECTION_FOR_GSCA_MODERATION, //
			CONNECTION_FOR_PROCESS_MODERATION //
	);

	public GscaToProcessConverter() {
		// Passing true gives each further connection of a styled manifest variable node its own
		// node copy, instead of merging nodes by style name.
		super(GSCA, PROCESS, processTypeMapping, true);
	}

}
