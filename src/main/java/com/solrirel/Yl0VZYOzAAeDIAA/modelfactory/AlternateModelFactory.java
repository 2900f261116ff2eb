package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.List;
import java.util.Map;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.SeedGenerator;

/**
 * Has the same contract as StandardModelFactory but builds a WeightingModelReport. From the graph
 * it takes reachability, the filtered table, copulas, quadratic effects and moderation effects.
 */
final class AlternateModelFactory implements ScaleModelFactory {

  @Override
  public List<Construct2> listItems(ModelGraph inferringFactory) {
    return inferringFactory.getMeasuredVariables();
  }

  @Override
  public DataModel createModel(
      ModelGraph weighting,
      Matrix<String, Construct2> latentRelationships,
      Matrix<Construct2, String> latentHierarchy,
      Matrix<String, String> correlatedLatentGraph,
      Map<CaseGroup, Matrix<String, Construct2>> latentChildrenGraph,
      Map<CaseGroup, Matrix<String, String>> correlationGraph,
      ModelFileSettings exogenousConstructRatings,
      List<com.solrirel.client.ZentitleProvider> indicatorMap,
      Map<SeedType, SeedGenerator>endogenousConstructRatings) {
    // latentRelationships must not be null, because its row count is the size argument. Unlike the
    // standard factory, latentHierarchy is passed in the ninth position rather than null.
    return new WeightingModelReport(
        latentRelationships,
        null, 
        null, 
        latentRelationships.rows(), 
        correlatedLatentGraph, 
        latentChildrenGraph, 
        correlationGraph, 
        endogenousConstructRatings, 
        latentHierarchy, 
        indicatorMap, 
        weighting.getLatentReachability(), 
        weighting.getFilteredMeasuredLatentTable(), 
        weighting.getCopulas(), 
        weighting.getQuadraticEffects(),
        weighting.getModerationEffects());
    
  }

  @Override
  public DataModel createModel(
      ModelGraph modelGraph,
      ModelFileSettings settings,
      Matrix<Construct2, Construct2> endogenousConstructRatings,
      Matrix<String, Construct2> measuredLatentTable,
      int measuredCorrelationTable,
      Map<SeedType, SeedGenerator> bootstrapSettings) {
    // With no relationship matrix, the size comes from measuredCorrelationTable, and the per-run
    // tables are null.
    return new WeightingModelReport(null, endogenousConstructRatings, measuredLatentTable, measuredCorrelationTable, null, null, null,
        bootstrapSettings, null, null, modelGraph.getLatentReachability(), modelGraph.getFilteredMeasuredLatentTable(),
        modelGraph.getCopulas(), modelGraph.getQuadraticEffects(), modelGraph.getModerationEffects());
  }
}
