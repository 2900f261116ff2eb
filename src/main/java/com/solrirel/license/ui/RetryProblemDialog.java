/*
 * Problem-state dialog that shows the translated problem text with a single accent Retry button.
 * The button asks the provider returned by RandomServiceProvider.pickRandom to refresh the license
 * state.
 */
package com.solrirel.license.ui;

import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;

class RetryProblemDialog extends AbstractLicenseDialog implements Dialog2 {

    private LocalizedMessage problem;

    public RetryProblemDialog(LocalizedMessage problem, LicenseDialog project) {
        super(project, Translation.common_warning, DialogState.PROBLEM);
        this.problem = problem;
    }


    @Override
    protected void createButtons() {
        addAccentButton(Translation.common_retry, event -> RandomServiceProvider.pickRandom().refreshLicenseState());
    }

    @Override
    protected Pane createBody() {
        // The problem is translated here into a plain Text node, rather than converted with
        // toTextFlow as in ProblemWarningDialog.
        return new VBox(15, new TextFlow(new Text(problem.translation())));
    }
}
