/*
 * Wraps a ModelNode as a Construct3 and ModelElement, caching its caption and deriving
 * reliability, weighting mode and a hidden flag from its model type when constructed. Indicators
 * and scale type are filled only by loadIndicators, so indicators2 is null and scaleType is NONE
 * until that call. Caption and comment changes are written through to the wrapped node. getLabel
 * and getErrorTerm both hand back the UserRating given at construction.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Hierarchy;
import com.solrirel.license6.ModelElement;
import com.solrirel.license6.UserRating;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelStyle;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;

final class LatentVariableWrapper implements Construct3, ModelElement {

  /**
   * True only for QUADRATIC_EFFECT and GAUSSIAN_COPULA nodes.
   */
  @Getter
  private boolean isHidden;
  /**
   * Both quadratic flags come from the same matchesModelType check, so they always hold the same
   * value.
   */
  @Getter
  private boolean isQuadraticEffectEnabled;
  @Getter
  private boolean isQuadraticEffectAllowed;
  /**
   * Stays NONE until loadIndicators recomputes it from the indicators.
   */
  @Getter
  private ScaleType scaleType = ScaleType.NONE;
  private com.solrirel.U7pDh4gn4SwUebk.model.ModelNode  latentVariable;
  @Getter
  private String caption;
  /**
   * Null unless the node is a LATENT_VARIABLE with a label style, or a QUADRATIC_EFFECT, which
   * gets a fixed 1.0.
   */
  @Getter
  private Double reliability;
  @Getter
  private AlgorithmMode measurementModelWeightingMode;
  /**
   * Null before loadIndicators; an indicator node absent from the map passed there becomes a null
   * entry.
   */
  @Getter
  private List<Construct2> indicators2;
  /**
   * Returned by both getLabel and getErrorTerm.
   */
  private UserRating owner;

  public LatentVariableWrapper(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode latentVariable, UserRating owner) {
    this.latentVariable = latentVariable;
    this.owner = owner;
    this.caption = latentVariable.getCaption();
    isQuadraticEffectEnabled = this.latentVariable.matchesModelType(ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT);
    isQuadraticEffectAllowed = this.latentVariable.matchesModelType(ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT);

    // Only LATENT_VARIABLE, QUADRATIC_EFFECT and GSCA_LATENT_VARIABLE set a weighting mode, and other listed types leave
    // reliability and mode null. A model type not listed here makes construction throw
    // LicenseArgumentException.
    switch (latentVariable.getModelType()) {
    case LATENT_VARIABLE:
      // Without a label style the mode falls back to AUTOMATIC and reliability stays null.
      LabelStyle labelStyle = latentVariable.getLabelStyle();
      if (labelStyle != null) {
        reliability = labelStyle.getReliability();
        measurementModelWeightingMode = labelStyle.getMeasurementModelWeightingMode();
      } else {
        measurementModelWeightingMode = AlgorithmMode.AUTOMATIC;
      }
      break;
    case PROCESS_MODEL_CONTROL_VARIABLE:
      break;
    case PROCESS_MODEL_LATENT_VARIABLE:
      break;
    case PROCESS_MODEL_QUADRATIC_EFFECT:
      break;
    case QUADRATIC_EFFECT:
      reliability = 1.0;
      measurementModelWeightingMode = AlgorithmMode.AUTOMATIC;
      // the term belongs to the second stage only, not to the constructs of the first
      isHidden = true;
      break;
    case CBSEM_LATENT_VARIABLE:
      break;
    case GSCA_LATENT_VARIABLE:
      // GSCA finds the weights of every construct itself: the report names the mode AUTOMATIC.
      measurementModelWeightingMode = AlgorithmMode.AUTOMATIC;
      break;
    case GAUSSIAN_COPULA:
      isHidden = true;
      break;
    default:
      throw new LicenseArgumentException();
    }
  }

  @Override
  public UUID getId() {
    return latentVariable.getId();
  }

  @Override
  public void addLabelOffset(LocalizedMessage key, Double value) {
    latentVariable.addLabelOffset(key, value);
  }

  /**
   * Indicators lacking scale information or a type are skipped before the distinct types are
   * counted; for example, two METRIC indicators plus one with no scale information give METRIC.
   * Requires indicators2 to be set first.
   */
  private ScaleType determineScaleType() {
    Set<ScaleType> scaleTypeSet = indicators2.stream()
        .map(Construct2::getScaleInformation)
        .filter(Objects::nonNull)
        .map(ScaleInformation::getType)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toSet());
    // Also reached when indicators2 is empty or when none of its indicators carry a type.
    if (CollectionUtils.isEmpty(scaleTypeSet)) {
      return ScaleType.NONE;
    } else if (scaleTypeSet.size() == 1) {
      return scaleTypeSet.iterator().next();
    }
    // mixed scale types are treated as metric
    return ScaleType.METRIC;
  }

  public com.solrirel.U7pDh4gn4SwUebk.model.ModelNode getNode() {
    return latentVariable;
  }

  @Override
  public boolean isMetric() {
    // Reads the cached scaleType, so this is false before loadIndicators has run.
    return getScaleType() == ScaleType.METRIC;
  }

  @Override
  public boolean isFormative() {
    return false;
  }

  void loadIndicators(Map<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode, ModelVariableItem> indicatorMap) {
    // Takes the node's neighbours with the CALCULATION_MODEL_MV characteristic, in the order
    // neighboursWith returns them, and looks each one up in indicatorMap.
    indicators2 = latentVariable.neighboursWith(true, ModelCharacteristic.CALCULATION_MODEL_MV).stream()
        .map(indicatorMap::get)
        .collect(Collectors.toList());
    // Recomputed on every load, so reloading with different indicators updates isMetric.
    scaleType = determineScaleType();
  }

  public void setCaption(String caption) {
    // The node and the cached field are updated together, because getCaption and toString read the
    // cache, not the node.
    latentVariable.setCaption(caption);
    this.caption = caption;
  }

  @Override
  public void setComment(String comment) {
    latentVariable.setComment(comment);
  }

  @Override
  public String toString() {
    return getCaption();
  }

  @Override
  public Set<com.solrirel.license6.Group2> getIndicators() {
    return null;
  }

  public com.solrirel.license6.UserRating getLabel() {
    return owner;
  }

  /**
   * Same owner object as getLabel.
   */
  @Override
  public UserRating getErrorTerm() {
    return owner;
  }

	@Override
	public VerificationContext getIndicatorModel() {
		return null;
	}

	@Override
	public Hierarchy getConstructType() {
		return null;
	}
}
