/*
 * Validates a covariance-based path model by running a fixed sequence of rule checks over its
 * latent variables, manifest variables, error terms and connections. Each failed rule hides the
 * offending node or connection with setVisible(false) and attaches a translated label that says
 * why. Most checks read the model through a model field not declared here. The order matters,
 * because the higher-order and constraint checks skip latents that earlier checks have already
 * hidden. A constraint consistency pass on the document runs last.
 */
package com.solrirel.pathmodel.validation;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.licensing9.Translation;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PathModelValidator extends PathModelValidator2 {

  /**
   * Role filter handed to the inherited helpers and node counting methods wherever a check needs
   * only latent variables.
   */
  private static ModelElementType[] latentVariableTypes = new ModelElementType[] { ModelElementType.CBSEM_LATENT_VARIABLE };
  private static ModelElementType[] manifestVariableTypes = new ModelElementType[] { ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE };

  /**
   * Runs every check against the same model, so one element can collect several labels. Order
   * matters: checkHigherOrderConstructs and checkLatentVariableConstraints only look at latents
   * that are still visible. A latent already hidden by checkErrorTerms therefore gets no further
   * labels.
   */
  @Override
  protected void checkDocument(ModelDocument model) {
    checkCategoricalIndicators(manifestVariableTypes);
    checkNoDataVariables(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);
    checkUniqueModelNames(latentVariableTypes);
    checkUniqueReportNames(latentVariableTypes);
    checkUniqueManifestNames();
    checkModelComplete();
    checkIndicatorsConnected(manifestVariableTypes, latentVariableTypes);
    checkErrorTerms();
    checkMeasurementModelTypes();
    checkReflectiveCorrelations();
    checkEndogenousCorrelations();
    checkErrorTermCorrelations();
    checkScaleTypesUniform(manifestVariableTypes, latentVariableTypes);
    checkUnsupportedCorrelations();
    checkHigherOrderConstructs();
    checkLatentVariableConstraints();
    checkConnectionCycles();
    checkMixedMeasurementModels();
    // Runs after every other check and is the only step that uses the model parameter rather than
    // the field.
    ConstraintConsistencyChecker constraintConsistencyChecker = new ConstraintConsistencyChecker();
    constraintConsistencyChecker.validateConstraints(model);
  }

  /**
   * For each moderation connection, collects the measurement styles seen at two nodes: the source
   * of the link it targets and its own source. Indicators counted by countConnected record
   * FORMATIVE and incoming indicators record REFLECTIVE. Example: if the first node counts as
   * formative and the moderator as reflective, the set holds two values and the moderation is
   * hidden.
   */
  private void checkMixedMeasurementModels() {
    model.getGroupsByRoles(ModelElementType.CBSEM_CONNECTION_FOR_MODERATION).forEach(moderationConnection -> {
      Connection moderatedLink = moderationConnection.getTargetDongleLink();
      // A moderation that does not target a link is skipped.
      if (moderatedLink == null) {
        return;
      }
      ModelNode moderatedConnection = moderatedLink.getSource();
      ModelNode moderator = moderationConnection.getSource();
      Set<ModelType> typesOfMeasurementModels = new HashSet<>();
      if (moderatedConnection.countConnected(true, manifestVariableTypes) > 0) {
        typesOfMeasurementModels.add(ModelType.FORMATIVE);
      }
      if (moderatedConnection.countIncomingOfType(true, manifestVariableTypes) > 0) {
        typesOfMeasurementModels.add(ModelType.REFLECTIVE);
      }
      if (moderator.countConnected(true, manifestVariableTypes) > 0) {
        typesOfMeasurementModels.add(ModelType.FORMATIVE);
      }
      if (moderator.countIncomingOfType(true, manifestVariableTypes) > 0) {
        typesOfMeasurementModels.add(ModelType.REFLECTIVE);
      }
      // A single node that meets both conditions also yields two values.
      if (typesOfMeasurementModels.size() > 1) {
        moderationConnection.setVisible(false);
        moderationConnection.addTrackedLabel(Translation.PathModelEditor_mixed_measurement_models_not_suppported);
      }
    });
  }

  /**
   * Two kinds of cycle are detected. A dongle link loops when the end of its owning connection can
   * reach the link's own source. A moderation loops when its source is an endpoint of the
   * connection it moderates.
   */
  private void checkConnectionCycles() {
    model.getGroups().stream().filter(Connection::isDongleConnection).forEach(link -> {
      // If the end of the connection the link refers to reaches the link's source, the link
      // closes a loop over that connection.
      Connection owner = link.findDongleLink();
      // A fresh visited set on each call keeps one search from blocking nodes for the next.
      if (reaches(owner.getTarget(), link.getSource(), new HashSet<>())) {
        owner.setVisible(false);
        owner.addTrackedLabel(Translation.PathModelEditor_this_connection_is_part_of_a_cycle);
      }
    });
    model.getGroupsByRoles(ModelElementType.CBSEM_CONNECTION_FOR_MODERATION).forEach(moderation -> {
      Connection moderatedConnection = moderation.getTargetDongleLink();
      if (moderatedConnection != null && (moderatedConnection.getSource() == moderation.getSource() || moderatedConnection.getTarget() == moderation.getSource())) {
        moderation.setVisible(false);
        moderation.addTrackedLabel(Translation.PathModelEditor_this_connection_is_part_of_a_cycle);
      }
    });
  }

  /**
   * Each visible latent must carry at least one constraint, and the rule depends on its
   * measurement model. Reflective latents accept a constrained indicator loading, their own top
   * link, or a constrained error term. Formative latents accept a constrained incoming indicator
   * path, a constrained outgoing latent path, or a constrained error term. Mixed latents accept
   * either set.
   */
  private void checkLatentVariableConstraints() {
    model.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE).stream().filter(latent -> latent.isVisible()).forEach(latent -> {
      boolean hasConstraints = false;
      if (latent.countLinked(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) > 0) {
        // has indicators
        boolean hasConstraintsReflective = false;
        List<Connection> conToMani = latent.outgoingConnections(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);
        // constrain inidicator
        hasConstraintsReflective |= conToMani.stream().anyMatch(Connection::hasTopConnection);
        hasConstraintsReflective |= latent.isTopLinkPending(); // top link of latent
        // constrain errors
        hasConstraintsReflective |= latent.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).stream().anyMatch(ModelNode::isTopLinkPending);
        // With exactly one indicator the earlier result is ANDed with the indicator's error term.
        // Example: a latent whose own top link is pending, but whose single indicator's error term
        // has none, ends up false.
        if (conToMani.size() == 1) {
          // a single indicator also needs a constrained error term
          hasConstraintsReflective = hasConstraintsReflective & conToMani.get(0).getTarget().neighbours(true, ModelElementType.CBSEM_ERROR_TERM).stream().anyMatch(ModelNode::isTopLinkPending);
        }
        // constrained path
        boolean hasConstraintsFormative = false;
        hasConstraintsFormative |= latent.incomingConnections(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream().anyMatch(Connection::hasTopConnection); // path
        hasConstraintsFormative |= latent.outgoingConnections(true, ModelElementType.CBSEM_LATENT_VARIABLE).stream().anyMatch(Connection::hasTopConnection); // path to lv
        hasConstraintsFormative |= latent.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).stream().anyMatch(ModelNode::isTopLinkPending);

        // A measurement type other than these three leaves hasConstraints false, so the latent is
        // hidden.
        if (latent.getMeasurementModelType() == ModelType.REFLECTIVE) {
          hasConstraints = hasConstraintsReflective;
        } else if (latent.getMeasurementModelType() == ModelType.FORMATIVE) {
          hasConstraints = hasConstraintsFormative;
        } else if (latent.getMeasurementModelType() == ModelType.MIXED) {
          hasConstraints = hasConstraintsReflective || hasConstraintsFormative;
        }
      } else {
        // no indicators
        List<Connection> outgoingLatentPaths = latent.outgoingConnections(true, ModelElementType.CBSEM_LATENT_VARIABLE);
        List<Connection> incomingPaths = latent.incomingConnections(true, ModelElementType.CBSEM_LATENT_VARIABLE);
        hasConstraints |= outgoingLatentPaths.stream().anyMatch(Connection::hasTopConnection); // path
        hasConstraints |= incomingPaths.stream().anyMatch(Connection::hasTopConnection); // path
        hasConstraints |= latent.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).stream().anyMatch(ModelNode::isTopLinkPending);
        hasConstraints |= latent.isTopLinkPending();
      }
      if (!hasConstraints) {
        latent.setVisible(false);
        latent.addTrackedLabel(Translation.PathModelEditor_the_model_needs_some_constraints);
      }
    });
  }

  /**
   * A model is complete with at least two latents, or with exactly one latent that has three or
   * more connected manifests. Example: one latent with two manifests is incomplete, and so is an
   * empty model, since 0 >= 2 fails. Two latents pass whatever their indicators. On failure both
   * the model and every latent are labelled.
   */
  private void checkMinimumModelSize() {
    List<ModelNode> latents = model.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE);
    boolean isComplete = false;
    int minNumberOfLatents = 2;
    int minManifsPerLatent = 3;

    if (latents.size() == 1) {
      isComplete = latents.get(0)
          .countConnected(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) >= minManifsPerLatent ? true : false;
    } else {
      isComplete = latents.size() >= minNumberOfLatents ? true : false;
    }
    if (!isComplete) {
      model.setVisible(false);
      model.addTrackedLabel(Translation.PathModelEditor_the_model_is_incomplete);
      latents.forEach(latent -> {
        latent.setVisible(false);
        latent.addTrackedLabel(Translation.PathModelEditor_the_model_is_incomplete);
      });
    }
  }

  /**
   * Hide unsupported correlations and connections.
   */
  private void checkUnsupportedCorrelations() {
    // Every connection in these roles is hidden unconditionally, whatever it connects.
    List<Connection> cons = model.getGroupsByRoles(ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV,
        ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV);
    for (Connection c : cons) {
      c.setVisible(false);
      c.addTrackedLabel(Translation.PathModelEditor_this_correlation_is_not_supported);
    }
    cons = model.getGroupsByRoles(ModelElementType.CBSEM_CONNECTION_BETWEEN_MV_AND_MV);
    for (Connection c : cons) {
      c.setVisible(false);
      c.addTrackedLabel(Translation.PathModelEditor_this_connection_is_not_supported);
    }
  }

  /**
   * Check if manifest names are unique.
   */
  private void checkUniqueManifestNames() {
    // The first variable seen with a given style name keeps it, and each later one with the same
    // name is hidden. Which one survives depends on the order getVariablesOfRole returns.
    Set<String> names = new HashSet<>();
    for (ModelNode n : model.getVariablesOfRole(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE)) {
      final String name = n.getStyleName();
      if (names.contains(name)) {
        n.setVisible(false);
        n.addTrackedLabel(Translation.PathModelEditor_this_manifest_variable_is_already_used);
      } else {
        names.add(name);
      }
    }
  }

  /**
   * Check if variables with incoming paths are connected with error terms, and
   * hide error terms that are not needed.
   */
  private void checkErrorTerms() {
    // Two independent rules run for each latent and manifest variable. A variable with an incoming
    // path but no error term is hidden itself. A variable with an error term, no incoming path and
    // at least one path is left visible, but its error terms are hidden instead.
    model.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).forEach(src -> {
      boolean hasErrorTerm = src.hasLinks(true, ModelElementType.CBSEM_ERROR_TERM);
      boolean hasIncomingPathFromLatent = src.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) > 0;
      boolean participatesInPaths = src.countConnected(true, ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) > 0;
      if (hasIncomingPathFromLatent && !hasErrorTerm) {
        src.setVisible(false);
        src.addTrackedLabel(Translation.PathModelEditor_this_variable_has_no_error_term);
      }
      // participatesInPaths keeps error terms on isolated variables from being flagged.
      if (hasErrorTerm && !hasIncomingPathFromLatent && participatesInPaths) {
        // has error terms but no incoming paths
        src.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).forEach(unneededErrorTerm -> {
          unneededErrorTerm.setVisible(false);
          unneededErrorTerm.addTrackedLabel(Translation.PathModelEditor_this_error_term_is_unnecessary);
        });
      }
    });
  }

  /**
   * Hides the visible incoming latent-to-latent connections of each latent that has no linked
   * manifest variables.
   */
  private void checkFormativeSuccessors() {
    model.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE).stream()
        .filter(lv -> lv.countLinked(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) == 0)
        .flatMap(lv -> lv.incomingConnections(true, ModelElementType.CBSEM_LATENT_VARIABLE).stream())
        .filter(con -> con.isVisible()).forEach(con -> {
          con.setVisible(false);
          con.addTrackedLabel(Translation.PathModelEditor_model_not_correct_ff);
        });
  }

  /**
   * Hide latent variables without manifest variables that are connected to
   * fewer than two latent variables.
   */
  private void checkHigherOrderConstructs() {
    // Example: a latent with no indicators connected to only one other latent has a count of 1,
    // which is below 2, so it is hidden.
    model.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE).stream()
        .filter(lv -> lv.isVisible())
        .filter(lv -> lv.countLinked(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) == 0)
        .filter(lv -> lv.countConnected(true, ModelElementType.CBSEM_LATENT_VARIABLE) < 2).forEach(lv -> {
          lv.setVisible(false);
          lv.addTrackedLabel(Translation.PathModelEditor_higher_order_constructs_need_at_least_2_successor_constructs);
        });
  }

  /**
   * Hide links between latent variables whose error terms are correlated.
   */
  private void checkErrorTermCorrelations() {
    // Both end error terms must resolve to a single latent before the latent-level connections
    // between them are examined.
    model.getGroups().stream().filter(
        con -> con.getModelType() == ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM)
        .forEach(con -> {
          // the only latent variable of an error term, or null
          Function<ModelNode, ModelNode> getLV = node -> {
            List<ModelNode> nodes = node.neighbours(true, ModelElementType.CBSEM_LATENT_VARIABLE);
            // Zero or several latent neighbours give null, which makes the check skip this
            // correlation.
            return nodes.size() == 1 ? nodes.get(0) : null;
          };
          ModelNode lv1 = getLV.apply(con.getSource());
          ModelNode lv2 = getLV.apply(con.getTarget());
          if (lv1 != null && lv2 != null) {
            // Each direction is looked up separately because a latent-level connection can be
            // stored either way round.
            Connection leftCorrelation = lv1.getOutgoingTo(false, lv2);
            if (leftCorrelation != null) {
              leftCorrelation.setVisible(false);
              leftCorrelation.addTrackedLabel(Translation.PathModelEditor_error_terms_are_already_correlated);
            }
            Connection rightCorrelation = lv2.getOutgoingTo(false, lv1);
            if (rightCorrelation != null) {
              rightCorrelation.setVisible(false);
              rightCorrelation.addTrackedLabel(Translation.PathModelEditor_error_terms_are_already_correlated);
            }
          }
        });
  }

  /**
   * Hide manifest variables whose latent variables use different measurement
   * model types.
   */
  private void checkMeasurementModelTypes() {
    model.getVariablesOfRole(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).forEach(variable -> {
      // Null-free comparison is not needed here because the set only counts distinct measurement
      // types. One type among all neighbouring latents leaves the variable visible.
      Set<ModelType> modes = variable
          .neighbours(true, ModelElementType.CBSEM_LATENT_VARIABLE).stream()
          .map(ModelNode::getMeasurementModelType)
          .collect(Collectors.toSet());
      if (modes.size() > 1) {
        variable.setVisible(false);
        variable.addTrackedLabel(Translation.PathModelEditor_this_manifest_variable_is_used_in_different_measurment_model_types);
      }
    });
  }

  private void checkReflectiveCorrelations() {
    // Every manifest-to-manifest connection that touches a manifest with an incoming latent path
    // is hidden.
    model.getVariablesOfRole(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream()
        // determine whether the variable *is* a reflective manifest variable
        .filter(var -> var.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0)
        // determine which correlations involve the reflective manifest variables
        .flatMap(var -> Stream.concat(var.outgoingConnections(false, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream(),
            var.incomingConnections(false, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream()))
        .distinct()
        .forEach(con -> {
          con.setVisible(false);
          con.addTrackedLabel(Translation.PathModelEditor_correlations_not_allowed_for_reflective_mvs);
        });
  }

  /**
   * A latent counts as endogenous when it has an incoming latent path. Its latent-to-latent
   * connections found with the false flag, in both directions, are hidden.
   */
  private void checkEndogenousCorrelations() {
    // Determine which latent variables are endogenous
    model.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE).stream()
        .filter(var -> var.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0)
        .collect(Collectors.toList()).forEach(endogenousVar -> {
          // Hide correlations involving endogenous latent variables
          endogenousVar.outgoingConnections(false, ModelElementType.CBSEM_LATENT_VARIABLE).forEach(con -> {
            con.setVisible(false);
            con.addTrackedLabel(Translation.PathModelEditor_correlations_not_allowed_for_endogenous_lvs);
          });
          endogenousVar.incomingConnections(false, ModelElementType.CBSEM_LATENT_VARIABLE).forEach(con -> {
            con.setVisible(false);
            con.addTrackedLabel(Translation.PathModelEditor_correlations_not_allowed_for_endogenous_lvs);
            }); 
        });
  }

  /**
   * Whether target can be reached from start along the structural connections.
   */
  private static boolean reaches(ModelNode start, ModelNode target, Set<ModelNode> visited) {
    // The target test comes before the visited test, so the target is found even if it was reached
    // earlier on another route.
    if (start == target)
      return true;
    // A node already in visited ends the branch, which stops the search on cycles. Example: for A
    // to B to A with an unrelated target, A is visited, then B, and the second visit to A returns
    // false.
    if (!visited.add(start))
      return false;
    return start.outgoingLinks().stream().map(Connection::getTarget).anyMatch(next -> reaches(next, target, visited));
  }
}
