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
      Matrix<String, Construct2> data,
      Matrix<Construct2, String> reverseTable,
      Matrix<String, String> stringTable,
      Map<CaseGroup, Matrix<String, Construct2>> groupData,
      Map<CaseGroup, Matrix<String, String>> groupStrings,
      ModelFileSettings settings,
      List<com.solrirel.client.ZentitleProvider> indicatorMetadata,
      Map<SeedType, SeedGenerator> seeds) {
    // The row count of data is the size argument, so data must not be null here.
    // The settings parameter is not passed on.
    return new SemAlgorithm(
        data,
        null,
        null,
        data.rows(),
        stringTable,
        groupData,
        groupStrings,
        seeds,
        null,
        indicatorMetadata,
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
      Matrix<Construct2, Construct2> covariances,
      Matrix<String, Construct2> means,
      int cases,
      Map<SeedType, SeedGenerator> seeds) {
        // This overload has no latent matrix, child table, correlation maps or indicator items, so
        // those are null. The size comes from cases instead of a row count.
        return new SemAlgorithm(
        null,
        covariances, 
        means, 
        cases, 
        null, 
        null, 
        null, 
        seeds, 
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
