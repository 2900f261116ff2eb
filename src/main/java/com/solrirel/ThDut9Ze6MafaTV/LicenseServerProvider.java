/*
 * Menu action that collapses every project in the explorer panel's shared instance, showing the
 * collapse-all icon and the project-explorer collapse-all label.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.binding.BooleanExpression;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license3.ExplorerPanel;

public class LicenseServerProvider extends MenuAction {
    @Override
    public BooleanExpression disabledProperty() {
        return null;
    }

    @Override
    public void execute() {
        ExplorerPanel.getInstance().collapseAll();
    }

    @Override
    public Icon getIcon() {
        return Icon.COLLAPSE_ALL;
    }

    @Override
    public LocalizedMessage getTranslationKey() {
        return Translation.projectexplorer_collapse_all_projects;
    }
}
