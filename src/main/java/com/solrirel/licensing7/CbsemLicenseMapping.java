/*
 * Maps CBSEM model element types to their GSCA counterparts (latent and standard manifest
 * variables, LV-LV and LV-MV connections, moderation connections) and hands that table to
 * AbstractDiagramConverter with CBSEM as source and GSCA as target.
 */
package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;

public class CbsemLicenseMapping extends AbstractDiagramConverter {
    
    /**
     * Keys are CBSEM types and values the GSCA type each becomes; Map.of makes the map immutable
     * and fails at class initialization on a duplicate key or a null.
     */
    private static Map<ModelElementType, ModelElementType> variableMapping = Map.of(
            ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.GSCA_LATENT_VARIABLE,
            ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE,
            
            ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV,
            ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_MV,
            
            ModelElementType.CBSEM_CONNECTION_FOR_MODERATION, ModelElementType.CONNECTION_FOR_GSCA_MODERATION
            );
    
    /**
     * Fixes the source type to CBSEM and the target to GSCA; the final flag goes to the superclass
     * as given.
     */
    public CbsemLicenseMapping() {
        super(SemModelType.CBSEM, SemModelType.GSCA, variableMapping, true);
    }
    
    

}
