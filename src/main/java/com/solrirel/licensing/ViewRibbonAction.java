/*
 * Builds a menu each time the button is pressed. It lists the report entries of this session whose
 * algorithm belongs to the editor's model type, then the sessions saved in the project of the
 * model open in the editor. Choosing either kind passes a project session to the ReportSession
 * singleton's handle. The list is read when the button is pressed, so it is never stale.
 */
package com.solrirel.licensing;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Scene;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.api.model.SemModelType;
import com.solrirel.integrity.verify.ProjectSession;
import com.solrirel.license4.ReportEntry;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.RingColor;

/**
 * Toolbar button of the model editor that lists the reports to view: the results calculated in
 * this session for models of the editor's type (not saved yet) and the reports saved in the
 * model's project. Choosing one shows it in the report viewer.
 */
public class ViewRibbonAction extends MenuAction {

	/**
	 * The scene whose window the menu is shown in.
	 */
	private final Scene scene;

	/**
	 * Only session entries whose algorithm's editor type equals this are listed.
	 */
	private final SemModelType modelType;

	public ViewRibbonAction(Scene scene, SemModelType modelType) {
		this.scene = scene;
		this.modelType = modelType;
	}

	@Override
	public void execute() {
		ReportSession session = ReportSession.getInstance();
		MenuBuilder menu = new MenuBuilder();
		menu.setTitle(Translation.PathModelEditor_results);

		// Entries without an algorithm are skipped, and the type comparison is by identity.
		List<ReportEntry> unsaved = session.getEntries().stream()
				.filter(entry -> entry.getAlgorithm() != null && entry.getAlgorithm().getEditorType() == modelType)
				.collect(Collectors.toList());
		if (!unsaved.isEmpty()) {
			menu.addHeader(Translation.MainToolbar_unsaved_reports);
			unsaved.forEach(entry -> menu.addItem(entry.getModelName(), entry.getSavedTimeText(), false, () -> {
				// An entry without a project stays in the list but does nothing when chosen.
				if (entry.getProject() != null) {
					session.handle(entry.getProject());
				}
			}));
		}

		// The saved-reports header is always added, so a separator divides it from the unsaved
		// section.
		menu.addHeader(Translation.MainToolbar_saved_reports);
		List<ProjectSession> saved = savedReports();
		if (saved.isEmpty()) {
			// The no-reports text is added as a header, so it cannot be chosen and a separator
			// comes before it.
			menu.addHeader(Translation.MainToolbar_no_saved_reports_msg);
		}
		// The subtitle is null, so the second line of each entry is empty.
		saved.forEach(report -> menu.addItem(report.getName(), null, false, () -> session.handle(report)));
		menu.show(scene);
	}

	/**
	 * @return The reports saved in the project of the model open in the editor.
	 */
	private static List<ProjectSession> savedReports() {
		ModelDocument model = ModelEditorPane.getInstance().getModel();
		// Any missing link (no model, no owner, no config) gives an empty list, which shows the
		// no-reports message.
		if (model == null || model.getOwner() == null || model.getOwner().getConfig() == null) {
			return List.of();
		}
		return model.getOwner().getConfig().listSessions();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.PathModelEditor_results;
	}

	@Override
	public Icon getIcon() {
		return Icon.REPORTS;
	}

	@Override
	public Icon getRingIcon() {
		return Icon.withRing(getIcon(), RingColor.RING_04);
	}
}
