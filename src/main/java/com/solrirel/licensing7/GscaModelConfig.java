package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class GscaModelConfig extends AbstractDiagramConverter {
    private static Map<ModelElementType, ModelElementType> modelVariableMap = Map.of(
        ModelElementType.GSCA_LATENT_VARIABLE, ModelElementType.LATENT_VARIABLE,
        ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE, ModelElementType.STANDARD_MANIFEST_VARIABLE,
        ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CONNECTION_BETWEEN_LV_AND_LV,
        ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CONNECTION_BETWEEN_LV_AND_MV,
        ModelElementType.CONNECTION_FOR_GSCA_MODERATION, ModelElementType.CONNECTION_FOR_PLS_MODERATION,
        ModelElementType.GAUSSIAN_COPULA, ModelElementType.GAUSSIAN_COPULA,
        ModelElementType.QUADRATIC_EFFECT, ModelElementType.QUADRATIC_EFFECT,
        ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
        ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION
    );
    public GscaModelConfig() {
        super(SemModelType.GSCA, SemModelType.PLS, modelVariableMap, true);
    }
}
