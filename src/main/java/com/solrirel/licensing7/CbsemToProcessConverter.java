/*
 * Configures the shared diagram converter to turn a CB-SEM model into a PROCESS model. The base
 * class receives the source and target model types, a map from each CB-SEM element type to its
 * PROCESS counterpart, and a boolean flag.
 */
package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class CbsemToProcessConverter extends AbstractDiagramConverter {
	/**
	 * Map.of gives an immutable map; element types not listed here have no entry.
	 */
	private static Map<ModelElementType, ModelElementType> reverseVariableTypeMap = Map.of(
		ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, 
		ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, 
		ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV,
		ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV,
		ModelElementType.CBSEM_CONNECTION_FOR_MODERATION, ModelElementType.CONNECTION_FOR_PROCESS_MODERATION);

	public CbsemToProcessConverter(){
		super(SemModelType.CBSEM, SemModelType.PROCESS, reverseVariableTypeMap, true);
	};
}
