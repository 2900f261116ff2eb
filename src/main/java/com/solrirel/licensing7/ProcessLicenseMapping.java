/*
 * Maps PROCESS model element types to GSCA ones and hands that table to AbstractDiagramConverter
 * with PROCESS as source and GSCA as target. Besides latent and standard manifest variables, LV-LV
 * and LV-MV connections and moderation connections, it also maps quadratic effects and their
 * connections to the independent-to-dependent path, for which the CBSEM mapping has no entries.
 */
package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class ProcessLicenseMapping extends AbstractDiagramConverter {
    
    /**
     * Immutable; Map.of fails at class initialization on a duplicate key or a null, so each
     * PROCESS type appears once.
     */
    private static Map<ModelElementType, ModelElementType> variableMapping = Map.of(
            ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, ModelElementType.GSCA_LATENT_VARIABLE,
            ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE,
            
            ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV,
            ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_MV,
            
            ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT, ModelElementType.QUADRATIC_EFFECT,
            ModelElementType.CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
            
            ModelElementType.CONNECTION_FOR_PROCESS_MODERATION, ModelElementType.CONNECTION_FOR_GSCA_MODERATION
            );
    
    /**
     * Source PROCESS, target GSCA; the final flag goes to the superclass as given.
     */
    public ProcessLicenseMapping() {
        super(SemModelType.PROCESS, SemModelType.GSCA, variableMapping, true);
    }
    
    

}
