/*
 * A hyperlink that, when clicked, copies a bundled sample zip to a temporary file and creates a
 * workspace project from it under a free name. It then reports the project on the event bus as
 * added and focused. Any failure, a missing resource included, ends in one error dialog that names
 * the sample.
 */
package com.solrirel.license3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.scene.control.Hyperlink;

import com.solrirel.common.view.fx.core.ModelVariant;
import com.solrirel.crypto.ReportServices;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.resources.core.Project;

/**
 * A link on the welcome page that puts a sample project into the workspace, under the sample's
 * name (with "_1", "_2", ... when that is taken).
 */
public class SampleProjectEntry extends Hyperlink {

	private final ModelVariant variant;

	public SampleProjectEntry(ModelVariant variant) {
		super(variant.getLabel().translation());
		this.variant = variant;
		setOnAction(e -> createProject());
	}

	private void createProject() {
		// Nothing happens when no workspace is open.
		Project workspace = ReportServices.getInstance().getProjectManager();
		if (workspace == null) {
			return;
		}
		Workspace project = null;
		try (InputStream in = SampleProjectEntry.class.getResourceAsStream(variant.getResource())) {
			// A missing resource leaves project null, which leads to the same error dialog as a
			// failed copy.
			if (in != null) {
				File zip = File.createTempFile("sample", ".zip");
				try {
					Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// The link's text, the translated sample label, is the base for the project
					// name.
					project = workspace.createChild(freeName(workspace, getText()), zip);
				} finally {
					// The temporary zip is deleted whether or not creating the project succeeds.
					zip.delete();
				}
			}
		} catch (IOException e) {
			ErrorReporter.logError(e);
		}
		if (project == null) {
			Dialogs.showError(Translation.ProjectExplorer_could_not_open_file, variant.getLabel());
			return;
		}
		// PROJECT_ADDED is reported before PROJECT_FOCUS, so the project is in the tree before it
		// is selected.
		SimpleEventBus.getInstance().report(StoreKey.PROJECT_ADDED, project);
		SimpleEventBus.getInstance().report(StoreKey.PROJECT_FOCUS, project);
	}

	private static String freeName(Project workspace, String name) {
		String candidate = name;
		// Suffixes start at 1: with "Demo" and "Demo_1" taken, the result is "Demo_2".
		for (int i = 1; workspace.containsName(candidate); i++) {
			candidate = String.format("%s_%s", name, i);
		}
		return candidate;
	}
}
