/*
 * Problem-state dialog titled with the common warning text, whose content is only the given
 * problem message as a text flow; the surrounding layout comes from BaseLicenseDialog.
 */
package com.solrirel.license.ui;

import javafx.scene.layout.Region;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity4.TranslationTextKt;

class ProblemWarningDialog extends BaseLicenseDialog implements Dialog2 {

    private LocalizedMessage problem;

    public ProblemWarningDialog(LocalizedMessage problem, LicenseDialog project) {
        super(project, Translation.common_warning, DialogState.PROBLEM);
        this.problem = problem;
    }


    @Override
    protected Region createContent() {
        return TranslationTextKt.toTextFlow(problem);
    }

}
