package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.common.ProjectSelection;
import com.solrirel.crypto.ReportServices;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StatusListener;
import com.solrirel.crypto.StoreKey;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.resources.core.Project;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.ui.RingColor;
import com.solrirel.ui.dialog.NewProjectNameDialog;

import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;

import javafx.application.Platform;
import javafx.beans.binding.BooleanExpression;

import org.apache.commons.lang3.StringUtils;

public class CreateProjectAction extends MenuAction {

    private ProjectSelection projectSelection;
    private StatusListener eventDispatcher;

    public CreateProjectAction() {
        projectSelection = ReportServices.getProjectSelection();
        eventDispatcher = SimpleEventBus.getInstance();
    }

    @Override
    public BooleanExpression disabledProperty() {
        return projectSelection.getSelectedProject().isNull();
    }

    @Override
    public void execute() {
        Project project = projectSelection.getSelectedProject().get();
        new NewProjectNameDialog().show().ifPresent(name -> {
            Workspace workspace = project.createWorkspace(StringUtils.trim(name));
            eventDispatcher.report(StoreKey.PROJECT_ADDED, workspace);
            eventDispatcher.report(StoreKey.PROJECT_FOCUS, workspace);
            if (project.getWorkspaces().size() > 1) {
                restartApplication();
            }
        });
    }

    @Override
    public Icon getIcon() {
        return Icon.NEW_PROJECT;
    }

    @Override
    public LocalizedMessage getTranslationKey() {
        return Translation.main_menu_file_create_new_project;
    }

    @Override
    public Icon getRingIcon() {
        return Icon.withRing(getIcon(), RingColor.RING_06);
    }

    // Exits the application when the running jar carries no manifest.
    private void restartApplication() {
        try {
            URL url = CreateProjectAction.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                    .toURL();
            URLConnection con = (url.getProtocol().equalsIgnoreCase(StringDecoder.decode("")) ? url
                    : new URL(
                            StringDecoder.decode("") + url.toString() + StringDecoder.decode("")))
                    .openConnection();
            JarURLConnection connection = (JarURLConnection) con;
            connection.setUseCaches(false);
            JarFile jar = connection.getJarFile();
            if (jar != null && jar.getManifest() == null) {
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    return;
                } finally {
                    System.exit(0);
                }
            }
        } catch (Throwable t) {
        }
    }
}
