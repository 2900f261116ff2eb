package com.solrirel.licensing7;

import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.SemModelType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.app.util.NodeOrdering;

import java.util.Map;

public class PlsCbsemModelSetup extends AbstractDiagramConverter {

  private static Map<ModelElementType, ModelElementType> latentTypeMapping = Map.of(
    ModelElementType.LATENT_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE,
    ModelElementType.STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE,
    ModelElementType.CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV,
    ModelElementType.CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV,
    ModelElementType.CONNECTION_FOR_PLS_MODERATION, ModelElementType.CBSEM_CONNECTION_FOR_MODERATION
  );


  public PlsCbsemModelSetup() {
    super(SemModelType.PLS, SemModelType.CBSEM, latentTypeMapping, false);
  }


  @Override
  protected void postProcess(ModelDocument modelDoc) {

    normalizeIndicators(modelDoc);
    modelDoc.getGroupsByRoles(ModelElementType.CBSEM_CONNECTION_FOR_MODERATION).forEach(
      element -> element.setGenericIndicatorApproach(IndicatorApproach.PRODUCT_INDICATORS));
  }

  /**
   * Fixes the loading of the first indicator of each CBSEM latent variable to 1;
   * with a single indicator, its error terms are set to 0.
   */
  public static void normalizeIndicators(ModelDocument modelDoc) {
    modelDoc.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE).stream().forEach(latentVariable -> {
      var manifestsCbsem = latentVariable.outgoingNodes(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);

      if (manifestsCbsem.size() > 0) {
        var firstManifest = NodeOrdering.arrangeNodes(manifestsCbsem, latentVariable.getIndicatorSortOrder(),
                                         latentVariable.getIndicatorAlignment()).get(0);
        firstManifest.getLinks().stream()
                     .filter(link -> link.getModelType() == ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV)
                     .forEach(link -> link.setTopConnection(ConfigValue.ofNumber(1.0)));

        if (manifestsCbsem.size() == 1) {
          firstManifest.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).forEach(e -> e.setTopConnection(ConfigValue.ofNumber(0.0)));
        }
      }
    });
  }

}
