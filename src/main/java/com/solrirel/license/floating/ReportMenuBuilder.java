package com.solrirel.license.floating;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.integrity.verify.ProjectSession;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license4.ReportEntry;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.MenuBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.ReportServices;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Generates the menu items listing unsaved and saved reports
 */
public class ReportMenuBuilder {

    private Consumer<ResultViewModel> unsavedReportAction;
    private Consumer<ProjectSession> savedReportAction;
    private MenuBuilder toolbarMenu;
    private ResultViewModel[] openReports;

    public ReportMenuBuilder(Consumer<ResultViewModel> unsavedReportAction, Consumer<ProjectSession> savedReportAction) {
        this(unsavedReportAction, savedReportAction, new ResultViewModel[]{});
    }

    /**
     * Generates an expandable JavaFX menu-item, that provides a list of unsaved and saved reports
     *
     * @param unsavedReportAction the action performed when the user chooses an item from the unsaved reports
     * @param savedReportAction   the action performed when the user chooses an item from the saved reports
     * @param openReports         a list of currently open reports
     */
    public ReportMenuBuilder(Consumer<ResultViewModel> unsavedReportAction, Consumer<ProjectSession> savedReportAction, ResultViewModel... openReports) {
        // The caller's array is kept, not copied, so later changes to its elements show up at the
        // next rebuild.
        this.openReports = openReports;
        this.unsavedReportAction = unsavedReportAction;
        this.savedReportAction = savedReportAction;
        this.toolbarMenu = new MenuBuilder();
    }

    /**
     * Builds the menu and adds it to the given scene.
     *
     * @param scene the scene to add the menu to.
     */
    public void addToScene(Scene scene) {
        rebuildMenu();
        toolbarMenu.show(scene);
    }

    /**
     * Builds the menu and returns it as a context menu.
     *
     * @return the created menu
     */
    public ContextMenu getContextMenu() {
        rebuildMenu();
        return toolbarMenu.getContextMenu();
    }

    /**
     * A null unsaved action leaves out the unsaved section, and a null saved action leaves out the
     * saved section.
     */
    private void rebuildMenu() {
        toolbarMenu = new MenuBuilder();
        ReportSession reportSession = ReportSession.getInstance();
        /* add the unsaved project section */
        if (unsavedReportAction != null) {
            List<ReportEntry> projectSessions = reportSession.getEntries().stream()
                    .filter(ReportEntry::isProjectLoaded)
                    .collect(Collectors.toList());

            // The label appears only when some session has a loaded project. Sessions whose
            // project is null add no item, so the label can stand alone.
            if (CollectionUtils.isNotEmpty(projectSessions)) {
                toolbarMenu.addHeader(Translation.MainToolbar_unsaved_reports);
                projectSessions.stream()
                        .forEach((ReportEntry session) -> {
                            ResultViewModel item = session.getProject();
                            if (item != null)
                                toolbarMenu.addItem(Icon.ITEM, Translation.UNTRANSLATED(item.getTimestampLabel()), false, null,
                                        unsavedOpenState(item), null, () -> unsavedReportAction.accept(item));
                        });
            }
        }

        /* add the saved project section */
        if (savedReportAction != null && RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.SHWSR)) {
            // This label is added even when there are no workspaces; the info item below fills the
            // empty case.
            toolbarMenu.addHeader(Translation.MainToolbar_saved_reports);

            /* add all sessions, grouped by workspaces */
            boolean mayHaveSessions = false;
            for (Workspace workspace : ReportServices.getInstance().getProjectManager().getWorkspaces()) {
                List<ProjectSession> sessions = workspace.listSessions();
                // Workspaces without sessions get no submenu, so empty groups never appear.
                if (!sessions.isEmpty()) {
                    mayHaveSessions = true;
                    Menu submenu = toolbarMenu.addMenu(Icon.ITEM, Translation.UNTRANSLATED(workspace.getName()));
                    for (ProjectSession session : sessions) {
                        toolbarMenu.addItem(submenu, Icon.ITEM, Translation.UNTRANSLATED(session.getName()), savedOpenState(session), () -> savedReportAction.accept(session));
                    }
                }
            }
            // When no workspace has a session, this shows a message whose action does nothing.
            if (!mayHaveSessions) {
                toolbarMenu.addInfoItem(Translation.MainToolbar_no_saved_reports_msg, () -> {
                });
            }

        }
    }


    /**
     * Returns a true property when the item equals one of the open reports, and null otherwise
     * rather than a false property. Passing null instead of an array makes every item show as not
     * open.
     */
    private ObservableBooleanValue unsavedOpenState(ResultViewModel item) {
        if (openReports == null)
            return null;

        return Arrays.stream(openReports)
                .anyMatch(i -> i.equals(item)) ? new SimpleBooleanProperty(true) : null;
    }

    /**
     * Matches on the dispatcher's file, not on the report itself. Open reports without a dispatcher
     * are skipped.
     */
    private ObservableBooleanValue savedOpenState(ProjectSession session) {
        if (openReports == null)
            return null;

        return Arrays.stream(openReports)
                .map(ResultViewModel::getSavedReport)
                .filter(Objects::nonNull)
                .anyMatch(i -> i.getFile().equals(session.getFile())) ? new SimpleBooleanProperty(true) : null;
    }

}
