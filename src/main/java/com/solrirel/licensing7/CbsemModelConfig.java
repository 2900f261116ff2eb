package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class CbsemModelConfig extends AbstractDiagramConverter {
    private static Map<ModelElementType, ModelElementType> modelVariableMap = Map.of(
        ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.LATENT_VARIABLE,
        ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.STANDARD_MANIFEST_VARIABLE,
        ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CONNECTION_BETWEEN_LV_AND_LV,
        ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CONNECTION_BETWEEN_LV_AND_MV,
        ModelElementType.CBSEM_CONNECTION_FOR_MODERATION, ModelElementType.CONNECTION_FOR_PLS_MODERATION
    );
    public CbsemModelConfig() {
        super(SemModelType.CBSEM, SemModelType.PLS, modelVariableMap, true);
    }
}
