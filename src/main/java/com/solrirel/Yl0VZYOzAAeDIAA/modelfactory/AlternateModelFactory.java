/*
 * Builds a WeightingModelReport as the DataModel for a ModelGraph, either from case data with its
 * string and group tables or from covariances and means with a case count. Both paths take the
 * same five structural inputs from the graph: latent reachability, the filtered measured-latent
 * table, copulas, quadratic effects and moderation effects. listItems hands the graph's measured
 * variables back in the order the graph gives them, with no sorting.
 */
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

final class AlternateModelFactory implements ScaleModelFactory {

  /**
   * Returns the graph's list as is, so item order is whatever getMeasuredVariables yields.
   */
  @Override
  public List<Construct2> listItems(ModelGraph inferringFactory) {
    return inferringFactory.getMeasuredVariables();
  }

  /**
   * The covariance and means positions stay null on this path, and the settings parameter is not
   * passed on to the report.
   */
  @Override
  public DataModel createModel(
      ModelGraph graph,
      Matrix<String, Construct2> data,
      Matrix<Construct2, String> reverseTable,
      Matrix<String, String> stringTable,
      Map<CaseGroup, Matrix<String, Construct2>> groupData,
      Map<CaseGroup, Matrix<String, String>> groupStrings,
      ModelFileSettings settings,
      List<com.solrirel.client.ZentitleProvider> indicatorMetadata,
      Map<SeedType, SeedGenerator>seeds) {
    // data must not be null, because its row count is the size argument. Unlike the
    // standard factory, reverseTable is passed in the ninth position rather than null.
    return new WeightingModelReport(
        data,
        null, 
        null, 
        data.rows(), 
        stringTable, 
        groupData, 
        groupStrings, 
        seeds, 
        reverseTable, 
        indicatorMetadata, 
        graph.getLatentReachability(), 
        graph.getFilteredMeasuredLatentTable(), 
        graph.getCopulas(), 
        graph.getQuadraticEffects(),
        graph.getModerationEffects());
    
  }

  /**
   * Settings is not passed on here either; the graph-derived arguments are the same five as in the
   * data overload, so both paths see one model structure.
   */
  @Override
  public DataModel createModel(
      ModelGraph modelGraph,
      ModelFileSettings settings,
      Matrix<Construct2, Construct2> covariances,
      Matrix<String, Construct2> means,
      int cases,
      Map<SeedType, SeedGenerator> seeds) {
    // With no relationship matrix, the size comes from cases, and the per-run
    // tables are null.
    return new WeightingModelReport(null, covariances, means, cases, null, null, null,
        seeds, null, null, modelGraph.getLatentReachability(), modelGraph.getFilteredMeasuredLatentTable(),
        modelGraph.getCopulas(), modelGraph.getQuadraticEffects(), modelGraph.getModerationEffects());
  }
}
