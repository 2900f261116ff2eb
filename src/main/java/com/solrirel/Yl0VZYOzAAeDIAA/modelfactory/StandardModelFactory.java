package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.List;
import java.util.Map;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.SeedGenerator;

/**
 * Builds a SemAlgorithm as the DataModel. Both overloads fill the last eight arguments from the
 * ModelGraph's own tables, so callers pass only the data for one run.
 */
final class StandardModelFactory implements ScaleModelFactory {

  @Override
  public List<Construct2> listItems(ModelGraph modelGraph) {
    // in the order of the rows of the loadings (getMeasuredLatentTable), which the covariances of
    // the data columns meet position by position
    return modelGraph.getMeasuredVariables().stream().sorted().collect(java.util.stream.Collectors.toList());
  }

  @Override
  public DataModel createModel(
      ModelGraph modelGraph,
      Matrix<String, Construct2> latentMatrix,
      Matrix<Construct2, String> correlatedLatentGraph,
      Matrix<String, String> latentChildrenGraph,
      Map<CaseGroup, Matrix<String, Construct2>> correlationGraph,
      Map<CaseGroup, Matrix<String, String>> filteredMeasuredLatentTable,
      ModelFileSettings settings,
      List<com.solrirel.client.ZentitleProvider> indicatorItems,
      Map<SeedType, SeedGenerator> bootstrapSettings) {
    // The row count of latentMatrix is the size argument, so latentMatrix must not be null here.
    // The settings parameter is not passed on.
    return new SemAlgorithm(
        latentMatrix,
        null,
        null,
        latentMatrix.rows(),
        latentChildrenGraph,
        correlationGraph,
        filteredMeasuredLatentTable,
        bootstrapSettings,
        null,
        indicatorItems,
        modelGraph.buildParameterSettings(),
        modelGraph.getLatentChildrenGraph(),
        modelGraph.getCorrelatedLatentGraph(),
        modelGraph.getErrorCorrelationGraph(),
        modelGraph.getMeasuredLatentTable(),
        modelGraph.getMeasuredCorrelationGraph(),
        modelGraph.getManifestCorrelationGraph(),
        modelGraph.getModerationEffects());
  }

  @Override
  public DataModel createModel(ModelGraph modelGraph,
      ModelFileSettings settings,
      Matrix<Construct2, Construct2> endogenousConstructRatings,
      Matrix<String, Construct2> measuredLatentTable,
      int measuredCorrelationTable,
      Map<SeedType, SeedGenerator> bootstrapSettings) {
        // This overload has no latent matrix, child table, correlation maps or indicator items, so
        // those are null. The size comes from measuredCorrelationTable instead of a row count.
        return new SemAlgorithm(
        null,
        endogenousConstructRatings, 
        measuredLatentTable, 
        measuredCorrelationTable, 
        null, 
        null, 
        null, 
        bootstrapSettings, 
        null, 
        null, 
        modelGraph.buildParameterSettings(), 
        modelGraph.getLatentChildrenGraph(), 
        modelGraph.getCorrelatedLatentGraph(), 
        modelGraph.getErrorCorrelationGraph(), 
        modelGraph.getMeasuredLatentTable(), 
        modelGraph.getMeasuredCorrelationGraph(), 
        modelGraph.getManifestCorrelationGraph(), 
        modelGraph.getModerationEffects());
  }
}
