/*
 * Configures a diagram converter that maps PLS models to PROCESS models. The superclass receives
 * the source and target model types, the element-type map and a true flag.
 */
package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class LicenseDialogs extends AbstractDiagramConverter {

	/**
	 * Pairs each PLS element type with its process-model counterpart. Map.of makes the map
	 * immutable and would throw at class initialisation if a key were repeated.
	 */
	private static Map<ModelElementType, ModelElementType> modelElementMap = Map.of(
			ModelElementType.LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, 
			ModelElementType.STANDARD_MANIFEST_VARIABLE, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, 
			ModelElementType.QUADRATIC_EFFECT, ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT,
			ModelElementType.CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV,
			ModelElementType.CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV,
			ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelElementType.CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
			ModelElementType.CONNECTION_FOR_PLS_MODERATION, ModelElementType.CONNECTION_FOR_PROCESS_MODERATION
			);
	
	public LicenseDialogs() {
		super(SemModelType.PLS, SemModelType.PROCESS, modelElementMap, true);
	}
}
