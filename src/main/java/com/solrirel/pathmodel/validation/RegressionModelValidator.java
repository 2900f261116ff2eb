/*
 * Validates a regression path model by hiding each offending node or link and attaching a tracked
 * label that explains the problem. It runs the inherited categorical and no-data checks and its
 * own duplicate-indicator check. It then requires exactly one dependent variable and at most one
 * intercept. It also requires at least one independent variable, each linked directly to the
 * dependent variable and having no more than one link.
 */
package com.solrirel.pathmodel.validation;

import static com.solrirel.api.model.ModelElementType.REGRESSION_DEPENDENT_VARIABLE;
import static com.solrirel.api.model.ModelElementType.REGRESSION_INDEPENDENT_VARIABLE;
import static com.solrirel.api.model.ModelElementType.REGRESSION_INTERCEPT;

import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegressionModelValidator extends PathModelValidator2 {

    @Override
    protected void checkDocument(ModelDocument model) {
        checkCategoricalIndicators(REGRESSION_DEPENDENT_VARIABLE, REGRESSION_INDEPENDENT_VARIABLE);
        checkDuplicateIndicators(model);
        checkNoDataVariables(REGRESSION_DEPENDENT_VARIABLE, REGRESSION_INDEPENDENT_VARIABLE);
        List<ModelNode> dependentVars = model.getVariablesOfRole(REGRESSION_DEPENDENT_VARIABLE);
        // With no dependent variable the whole model is flagged, and with several each one is
        // flagged; in both cases the intercept and independent-variable checks are skipped.
        if (dependentVars.size() < 1) {
            model.setVisible(false);
            model.addTrackedLabel(Translation.PathModelEditor_the_dependent_variable_is_missing);
        } else if (dependentVars.size() > 1) {
            dependentVars.forEach(var -> {
                var.setVisible(false);
                var.addTrackedLabel(Translation.PathModelEditor_there_are_more_than_one_dependent_variables);
            });
        } else {
            ModelNode dependentVar = dependentVars.get(0);
            List<ModelNode> intercepts = model.getVariablesOfRole(REGRESSION_INTERCEPT);
            // Too many intercepts flags each of them but does not stop the independent-variable
            // checks that follow.
            if (intercepts.size() > 1) {
                intercepts.forEach(intercept -> {
                    intercept.setVisible(false);
                    intercept.addTrackedLabel(Translation.PathModelEditor_only_one_intercept_is_allowed);
                });
            }

            List<ModelNode> independentVars = model.getVariablesOfRole(REGRESSION_INDEPENDENT_VARIABLE);
            if (independentVars.isEmpty()) {
                dependentVar.setVisible(false);
                dependentVar.addTrackedLabel(Translation.PathModelEditor_independent_variables_are_missing);
            } else {
                // check if all independent variables are directly connected to the dependent variable
                independentVars.forEach(var -> {
                    // A variable failing the direct-link test against the dependent variable is
                    // flagged, and its link count is still checked afterwards.
                    if (!var.hasLinkWith(true, dependentVar)) {
                        var.setVisible(false);
                        var.addTrackedLabel(Translation.PathModelEditor_the_variable_is_not_connected_to_the_dependent_variable);
                    }
                    // More than one link flags every link of that variable, including the one to
                    // the dependent variable; for example, a variable with two links has both
                    // flagged.
                    if (var.getLinks().size() > 1) {
                        var.getLinks().forEach(link -> {
                            link.setVisible(false);
                            link.addTrackedLabel(Translation.PathModelEditor_this_connection_is_not_allowed);
                        });
                    }
                });
            }
        }
    }

    /**
     * Indicators are compared by style name. The first variable using a name keeps it, and each
     * later one with that name is flagged, so of three variables sharing a name the second and
     * third are flagged.
     */
    void checkDuplicateIndicators(ModelDocument model) {
        Set<String> usedIndicators = new HashSet<>();
        for (ModelNode var : model.getVariablesOfRole(REGRESSION_DEPENDENT_VARIABLE, REGRESSION_INDEPENDENT_VARIABLE)) {
            if (usedIndicators.contains(var.getStyleName())) {
                var.setVisible(false);
                var.addTrackedLabel(Translation.PathModelEditor_the_indicator_is_already_used_for_another_variable);
            } else {
                usedIndicators.add(var.getStyleName());
            }
        }
    }
}
