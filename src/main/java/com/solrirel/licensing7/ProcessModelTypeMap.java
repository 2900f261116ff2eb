package com.solrirel.licensing7;

import static com.solrirel.api.model.ModelElementType.*;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class ProcessModelTypeMap extends AbstractDiagramConverter {

	private static Map<ModelElementType, ModelElementType> typeMap = Map.of(
			PROCESS_MODEL_LATENT_VARIABLE, LATENT_VARIABLE, 
			PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, STANDARD_MANIFEST_VARIABLE,
			PROCESS_MODEL_QUADRATIC_EFFECT, QUADRATIC_EFFECT,
			CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, CONNECTION_BETWEEN_LV_AND_LV,
			CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, CONNECTION_BETWEEN_LV_AND_MV,
			CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
			CONNECTION_FOR_PROCESS_MODERATION, CONNECTION_FOR_PLS_MODERATION);

	public ProcessModelTypeMap() {
		super(SemModelType.PROCESS, SemModelType.PLS, typeMap, true);
	}
}
