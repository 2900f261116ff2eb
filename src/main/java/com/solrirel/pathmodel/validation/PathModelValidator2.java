/*
 * Validates a path-model document by running checks that hide offending nodes, connections or the
 * whole model and attach a localized tracked label saying why. validate stores the document,
 * builds a graph helper, an adjacency matrix over the nodes with the LV characteristic and the
 * latent–measured table from the helper, then hands control to the subclass's checkDocument. The
 * subclass picks which protected checks run and with which element roles. The checks read the
 * shared fields, so they work only when called from within checkDocument after validate has filled
 * them. The latent matrix is null when no LV node exists, and the matrix-based checks return early
 * in that case.
 */
package com.solrirel.pathmodel.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for concrete validators; every check reports through the same pattern of setVisible(false)
 * plus a tracked label on the element at fault.
 */
public abstract class PathModelValidator2 implements ModelValidator {

  /**
   * The document under validation; it is replaced on each validate call, so an instance checks one
   * document at a time.
   */
  protected com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument model;
  /**
   * Edges between LV nodes only; null when the document has none.
   */
  protected com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> latentMatrix;
  protected com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix<com.solrirel.license6.Construct2, com.solrirel.license6.Construct3> variableGroups;
  protected com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelGraph graphHelper;

  /**
   * Collects every node reachable from a start node through neighbours of the given roles. Each
   * instance keeps its visited list, so it is meant for a single call.
   */
  private static class Reachability{

    private List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> visited = new ArrayList<>();
    private com.solrirel.api.model.ModelElementType[] variables;

    public List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> reachableFrom(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode start, com.solrirel.api.model.ModelElementType[] variables){
      this.variables = variables;
      visit(start);
      return visited;
    }

    /**
     * Recursive depth-first walk; the contains check stops it from looping on cycles, and
     * recursion depth grows with the longest chain of unvisited nodes.
     */
    private void visit(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node){
      if (!visited.contains(node)) {
        visited.add(node);
        node.neighboursWhere(c -> true, variables).forEach(
            n -> visit(n));
      }
    }
  }

  private void markNoData(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node) {
    node.setVisible(false);
    node.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_no_data_available);
  }

  private void markIncoherent(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node) {
    node.setVisible(false);
    node.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_variable_is_part_of_an_incoherent_graph);
  }

  /**
   * Adds up one matrix row or column; a zero result means the node has no edges in that direction.
   */
  private static double sum(double[] values) {
    double sum = 0;
    for (double value : values)
      sum += value;
    return sum;
  }

  /**
   * True as soon as one entry is false; in checkCycles that means at least one node survived the
   * reduction.
   */
  private boolean anyFalse(boolean[] values) {
    for (boolean value : values) {
      if (!value)
        return true;
    }
    return false;
  }

  /**
   * Buckets variables of the given roles by a case-insensitive name, so "Price" and "price" share
   * the key "price". Null or blank names all fall into the "" bucket, so two unnamed variables
   * count as a clash.
   */
  private Map<String, List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode>> groupByName(com.solrirel.api.model.ModelElementType[] variableRoles, Function<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode, String> getName) {
    Map<String, List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode>> grouped = new HashMap<>();
    for (com.solrirel.U7pDh4gn4SwUebk.model.ModelNode item : model.getVariablesOfRole(variableRoles)) {
      String keyCandidate = getName.apply(item);
      String key = StringUtils.isBlank(keyCandidate) ? "" : keyCandidate.toLowerCase();
      if (!grouped.containsKey(key))
        grouped.put(key, new ArrayList<>());
      grouped.get(key).add(item);
    }
    return grouped;
  }

  /**
   * Builds a square matrix over the LV nodes with an edge from row to target wherever the document
   * has an outgoing connection between them; self-connections are included if present.
   */
  private com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> buildLatentMatrix() {
    List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> constructs = model.getVariablesWithCharacteristic(com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic.LV);
    if (constructs.isEmpty())
      return null;
    com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> matrix = new com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix<>(constructs);
    for (com.solrirel.U7pDh4gn4SwUebk.model.ModelNode row : constructs) {
      for (com.solrirel.U7pDh4gn4SwUebk.model.ModelNode target : constructs) {
        if (row.hasOutgoingTo(true, target))
          matrix.addEdge(row, target);
      }
    }
    return matrix;
  }

  /**
   * Subclass hook that runs the chosen checks; called only by validate after all fields are set.
   */
  abstract protected void checkDocument(com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument model);

  @Override
  public final void validate(com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument model) {
    // Order matters: buildLatentMatrix reads this.model, and checkDocument relies on all four
    // fields.
    this.model = model;
    this.graphHelper = new com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelGraph(model);
    this.latentMatrix = buildLatentMatrix();
    this.variableGroups = this.graphHelper.getLatentMeasuredTable();
    checkDocument(this.model);
  }

  /**
   * A variable with no style is treated as having no data behind it and is hidden.
   */
  protected void checkNoDataVariables(com.solrirel.api.model.ModelElementType... variableRoles) {
    model.getVariablesOfRole(variableRoles).stream().filter(t -> t.getStyle() == null).forEach(this::markNoData);
  }

  /**
   * Groups by getName and flags every member of any group with two or more entries, e.g. names
   * "Trust", "trust" and "Loyalty" flag the first two only.
   */
  protected void checkUniqueModelNames(com.solrirel.api.model.ModelElementType... variableRoles) {
    Map<String, List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode>> grouped = groupByName(variableRoles, c -> c.getName());
    Map<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode, com.solrirel.licensing9.LocalizedMessage> errorMap = new HashMap<>();
    for (Map.Entry<String, List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode>> entry : grouped.entrySet()) {
      if (entry.getValue().size() > 1)
        entry.getValue().forEach(t -> errorMap.put(t, com.solrirel.licensing9.Translation.PathModelEditor_construct_model_name_must_be_unique));
    }
    errorMap.entrySet().forEach(e -> {
      e.getKey().setVisible(false);
      e.getKey().addTrackedLabel(e.getValue());
    });
  }

  /**
   * Same grouping as checkUniqueModelNames but by caption; each member of a clashing group is
   * hidden and labelled directly inside the loop.
   */
  protected void checkUniqueReportNames(com.solrirel.api.model.ModelElementType... variableRoles) {
    Map<String, List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode>> grouped = groupByName(variableRoles, c -> c.getCaption());
    Map<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode, com.solrirel.licensing9.LocalizedMessage> errorMap = new HashMap<>();
    for (Map.Entry<String, List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode>> entry : grouped.entrySet()) {
      if (entry.getValue().size() > 1)
        entry.getValue().stream().filter(t -> !errorMap.keySet().contains(t)).forEach(t -> {
          t.setVisible(false);
          t.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_construct_report_name_must_be_unique);
        });
    }
    errorMap.entrySet().forEach(e -> {
      e.getKey().setVisible(false);
      e.getKey().addTrackedLabel(e.getValue());
    });
  }

  /**
   * For each source-role node, looks at its neighbours of the target roles and flags any whose
   * style name repeats an earlier neighbour's. The first occurrence is kept and each later one is
   * labelled; two null style names also count as a repeat.
   */
  protected void checkDuplicateConnections(com.solrirel.api.model.ModelElementType[] source, com.solrirel.api.model.ModelElementType[] target) {
    for (com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node : model.getVariablesOfRole(source)) {
      Set<String> existingStyles = new HashSet<>();
      for (com.solrirel.U7pDh4gn4SwUebk.model.ModelNode targetVar : node.neighbours(true, target)) {
        String styleName = targetVar.getStyleName();
        if (existingStyles.contains(styleName)) {
          targetVar.setVisible(false);
          targetVar.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_manifest_variable_is_already_connected_to_the_same_latent_variable);
        } else {
          existingStyles.add(styleName);
        }
      }
    }
  }

  /**
   * Hides every variable of the given roles whose scale type is categorical.
   */
  protected void checkCategoricalIndicators(com.solrirel.api.model.ModelElementType... variableRoles) {
    for (com.solrirel.U7pDh4gn4SwUebk.model.ModelNode target : model.getVariablesOfRole(variableRoles)) {
      // The check reads getScaleType and compares it to ScaleType.CATEGORICAL.
      if (target.getScaleType() == com.solrirel.api.settings.ScaleType.CATEGORICAL) {
        target.setVisible(false);
        target.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_categorical_indicators_cannot_be_used);
      }
    }
  }

  /**
   * Finds edges that lie on or between cycles among LV nodes by peeling nodes off a copy of the
   * latent matrix until nothing more can be removed.
   */
  protected void checkCycles() {
    if (latentMatrix == null)
      return;
    // Works on a copy so the edge removals below leave latentMatrix intact for later checks.
    com.solrirel.O3sOAYLwfUS10mr.graph.Matrix<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode, com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> reduced = latentMatrix.copy();
    int size = reduced.columns();
    boolean[] kept = new boolean[size];
    // A single node cannot form a cycle with another node, so there is nothing to reduce.
    if (size <= 1)
      return;
    // Repeatedly strip sources, sinks and isolated self-loops; whatever remains lies on a cycle
    boolean reducing = true;
    while(reducing) {
      reducing = false;
      for (int col = 0; col < size; ++col) {
        // Example: A→B, B→C, C→A and D→A. D has no incoming edges, so it is removed in the first
        // pass; A, B and C each keep one in and one out edge with no self-loop, so none matches
        // and the loop stops.
        if (!kept[col] && (sum(reduced.getRow(col)) == 0 && sum(reduced.getColumn(col)) >= 0 || sum(reduced.getRow(col)) >= 0 && sum(reduced.getColumn(col)) == 0 ||
                           reduced.get(col, col) != 0 && sum(reduced.getRow(col)) == 1 && sum(reduced.getColumn(col)) == 1)) {
          // Here true means removed from the reduction, not kept in the graph.
          kept[col] = true;
          for (int i = 0; i < reduced.columns(); ++i) {
            reduced.set(col, i, 0);
          }
          for (int j = 0; j < reduced.rows(); ++j) {
            reduced.set(j, col, 0);
          }
          // Removing a node can turn its neighbours into sources or sinks, so another full pass is
          // needed.
          reducing = true;
        }
      }
    }
    // The edges still present in the reduced copy are the ones on cycles; in the example above
    // A→B, B→C and C→A are labelled.
    if (anyFalse(kept)) {
      List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> keptNodes = reduced.getRowKeys();
      for (int row = 0; row < keptNodes.size(); ++row) {
        com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node = keptNodes.get(row);
        for (int col = 0; col < keptNodes.size(); ++col) {
          com.solrirel.U7pDh4gn4SwUebk.model.ModelNode target = keptNodes.get(col);
          if (reduced.valueAt(node, target) != 0) {
            com.solrirel.U7pDh4gn4SwUebk.model.Connection link = node.getOutgoingTo(true, target);
            link.setVisible(false);
            link.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_connection_is_part_of_a_cycle);
          }
        }
      }
    }
  }

  /**
   * A lone LV node cannot be unconnected when it is the only construct, so at least two are
   * required before flagging.
   */
  protected void checkLatentConnectivity() {
    if (latentMatrix == null || latentMatrix.rows() <= 1)
      return;
    for (int i = 0; i < latentMatrix.columns(); ++i) {
      com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node = latentMatrix.getNodes().get(i);
      // a quadratic effect or copula links to its path's anchor, not to another construct
      if (sum(latentMatrix.getRow(i)) == 0 && sum(latentMatrix.getColumn(i)) == 0
          && com.solrirel.diagram.util.ModelNodeUtils.firstVariable(node) == null) {
        node.setVisible(false);
        node.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_latent_variable_is_not_connected_to_other_latent_variables);
      }
    }
  }

  /**
   * Flags each source-role node that has no neighbour of the target roles.
   */
  protected void checkIndicatorsConnected(com.solrirel.api.model.ModelElementType[] source, com.solrirel.api.model.ModelElementType[] target) {
    model.getVariablesOfRole(source).forEach(t -> {
      if (t.neighbours(true, target).isEmpty()) {
        t.setVisible(false);
        t.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_manifest_variable_os_not_connected_to_a_latent_variable);
      }
    });
  }

  /**
   * Treats the first variable of the given roles as the anchor and marks every variable not
   * reachable from it as part of an incoherent graph; with two separate islands, the island
   * without the first variable is flagged.
   */
  protected void removeUnreachable(com.solrirel.api.model.ModelElementType[] variableRoles) {
    List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> variables = model.getVariablesOfRole(variableRoles);
    if(variables.isEmpty())
      return;
    Reachability reachabilityCheck = new Reachability();
    List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> reachable = reachabilityCheck.reachableFrom(variables.get(0), variableRoles);
    // What remains after removing the reachable nodes is the disconnected part.
    variables.removeAll(reachable);
    variables.forEach(this::markIncoherent);
  }

  /**
   * Flags each source-role node, such as a construct, that has no neighbour of the target roles.
   */
  protected void checkLatentHasIndicators(com.solrirel.api.model.ModelElementType[] source, com.solrirel.api.model.ModelElementType[] target) {
    model.getVariablesOfRole(source).forEach(t -> {
      if (t.neighbours(true, target).isEmpty()) {
        t.setVisible(false);
        t.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_latent_variable_has_no_indicators);
      }
    });
  }

  /**
   * Flags the whole model, not a node, when fewer than num variables of the given roles exist; num
   * 2 with one variable marks it incomplete.
   */
  protected void checkMinimumVariables(int num, com.solrirel.api.model.ModelElementType... variableRoles) {
    if (model.getVariablesOfRole(variableRoles).size() < num) {
      model.setVisible(false);
      model.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_the_model_is_incomplete);
    }
  }

  /**
   * For each target-role node, collects the distinct scale types of its source-role neighbours,
   * skipping neighbours with no style, no scale information or no type. Two or more distinct
   * types, e.g. one metric and one ordinal indicator, flag the target.
   */
  protected void checkScaleTypesUniform(com.solrirel.api.model.ModelElementType[] source, com.solrirel.api.model.ModelElementType[] target) {
    model.getVariablesOfRole(target).forEach(t -> {
      Set<?> types = t.neighbours(true, source).stream().map(
          com.solrirel.U7pDh4gn4SwUebk.model.ModelNode::getStyle).filter(Objects::nonNull).map(com.solrirel.api.settings.IndicatorDetails::getScaleInformation).filter(Objects::nonNull).map(com.solrirel.api.settings.ScaleInformation::getType)
          .filter(Objects::nonNull).collect(Collectors.toSet());
      if (types.size() > 1) {
        t.setVisible(false);
        t.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_latent_variable_uses_indicators_with_different_scale_types);
      }
    });
  }

  /**
   * Hides the model without a label when there are no LV nodes or the helper gave no
   * latent–measured table.
   */
  protected void checkModelComplete() {
    if(this.latentMatrix == null || this.variableGroups == null)
      model.setVisible(false);
  }

  /**
   * Checks each unordered pair of LV nodes once (i below j); when both directions have an edge,
   * only the i-to-j connection is labelled.
   */
  protected void checkConflictingConnections() {
    if (this.latentMatrix == null)
      return;
    int size = this.latentMatrix.columns();
    for (int i = 0; i < size - 1; ++i) {
      for (int j = i +1 < size ? i + 1 : i; j < size; ++j) {
        if (this.latentMatrix.hasEdge(i, j) && this.latentMatrix.hasEdge(j, i)) {
          com.solrirel.U7pDh4gn4SwUebk.model.Connection connection = this.latentMatrix.getNodes().get(i).getOutgoingTo(true, this.latentMatrix.getNodes().get(j));
          connection.setVisible(false);
          connection.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables);
        }
      }
    }
  }

  /**
   * Each group's label anchor marks one connection; its neighbours are the interaction effects
   * placed on that connection.
   */
  protected void checkInteractionEffects() {
    this.model.getGroups().forEach(
       group -> {
         List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> targets = group.getLabelAnchor().neighbourList(true);
         // The interaction effects on one connection (the nodes linked to its label anchor) must
         // share a single model type. On a mismatch every one and each of its links is hidden and
         // labelled.
         if(targets.stream().map(com.solrirel.U7pDh4gn4SwUebk.model.ModelElement::getModelType).distinct().count() > 1 ) {
           // Add note to interaction effect
           targets.forEach(
              node -> {
                 node.setVisible(false);
                 node.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_the_combination_of_different_interaction_effects_is_not_possible);
                 node.getLinks().forEach(
                     link -> {
                       link.addTrackedLabel(com.solrirel.licensing9.Translation.PathModelEditor_the_combination_of_different_interaction_effects_is_not_possible);
                       link.setVisible(false);
                     }
                 );
              }
           );
         }
       }
    );
  }
}
