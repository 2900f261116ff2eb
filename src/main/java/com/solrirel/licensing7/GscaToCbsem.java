/*
 * Converts a GSCA diagram into a CBSEM diagram: it hands the base converter a fixed table that
 * replaces each GSCA element type with its CBSEM counterpart, then normalizes indicators and sets
 * every CBSEM moderation group to product indicators once conversion is done.
 */
package com.solrirel.licensing7;

import java.util.Map;

import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

public class GscaToCbsem extends AbstractDiagramConverter {

	
	/**
	 * Keys are GSCA element types and values are the CBSEM types they turn into. Map.of throws on
	 * a duplicate key when the class loads.
	 */
	private static Map<ModelElementType, ModelElementType> variableMapping = Map.of(
			
			ModelElementType.GSCA_LATENT_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE,
			ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE,

			ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV,
			ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV,
			ModelElementType.CONNECTION_FOR_GSCA_MODERATION, ModelElementType.CBSEM_CONNECTION_FOR_MODERATION
			);
	
	
	public GscaToCbsem() {
		super(SemModelType.GSCA, SemModelType.CBSEM, variableMapping,true);
	}

	@Override
	protected void postProcess(ModelDocument document) {
		PlsCbsemModelSetup.normalizeIndicators(document);
		// This runs after normalizeIndicators, so the product-indicator setting on moderation
		// groups is the last change made to them.
		document.getGroupsByRoles(ModelElementType.CBSEM_CONNECTION_FOR_MODERATION).forEach(v -> v.setGenericIndicatorApproach(IndicatorApproach.PRODUCT_INDICATORS));
	}
}
