package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class ProcessModelConfig extends AbstractDiagramConverter {
	private static Map<ModelElementType, ModelElementType> variableTypeMap = Map.of(
		ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE, 
		ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, 
		ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV,
		ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV,
		ModelElementType.CONNECTION_FOR_PROCESS_MODERATION, ModelElementType.CBSEM_CONNECTION_FOR_MODERATION);

    public ProcessModelConfig(){
        super(SemModelType.PROCESS, SemModelType.CBSEM, variableTypeMap, false);
    }

    @Override
    protected void postProcess(ModelDocument model) {
        PlsCbsemModelSetup.normalizeIndicators(model);

        model.getGroupsByRoles(ModelElementType.CBSEM_CONNECTION_FOR_MODERATION)
            .forEach(modeartionGroup -> modeartionGroup.setGenericIndicatorApproach(IndicatorApproach.PRODUCT_INDICATORS));
    }

}
