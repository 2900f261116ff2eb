/*
 * Keeps the main window's stack of views and switches between them, and holds the results of this
 * run for the report and comparison viewers. handle adds a computed result to the entries, sets
 * whether it still needs saving and opens the report viewer; saveReport writes the shown result
 * into a project; openReport reads a saved report back, and every overload taking a session goes
 * through it before its twin taking a result. The two comparison panels are properties, and one
 * listener on the first result's position copies it to the second while navigation is
 * synchronized. One shared instance holds all this state.
 */
package com.solrirel.license4;

import java.util.EnumMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.ThDut9Ze6MafaTV.OpenProjectExplorerAction;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.ApiException;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.LicenseObserver;
import com.solrirel.logging.ErrorReporter;

/**
 * The view manager: the main window shows one view per {@link ToolbarItem}, stacked; opening a
 * view brings it to the front, tells the view that was open that it is left and the new one that
 * it is shown, and puts the new view's key bindings on the scene.
 */
public class ReportSession {

	/**
	 * The constructor is package-private, so outside this package the views, entries and panels
	 * are all reached through this one object.
	 */
	private static final ReportSession INSTANCE = new ReportSession();

	public static ReportSession getInstance() {
		return INSTANCE;
	}

	/**
	 * At most one view per item, since registering an item again replaces its view; the enum map
	 * iterates in the enum's declared order.
	 */
	private final Map<ToolbarItem, Node> views = new EnumMap<>(ToolbarItem.class);

	/**
	 * Written only by open; outsiders get the read-only side and can observe but not set the
	 * current item.
	 */
	private final ReadOnlyObjectWrapper<ToolbarItem> currentItem = new ReadOnlyObjectWrapper<>();

	private final ObjectProperty<ApiException> state = new SimpleObjectProperty<>();

	private MenuAction brandAction;

	ReportSession() {
	}

	/** Adds the view shown for a toolbar item; a view that is a {@link LicenseObserver} hears it open and close. */
	public void register(ToolbarItem item, Node view) {
		views.put(item, view);
	}

	public Node getView(ToolbarItem item) {
		return views.get(item);
	}

	/** Brings the view of the item to the front. */
	public void open(ToolbarItem item) {
		Node view = views.get(item);
		// An item with no registered view changes nothing: the current item, the visible view and
		// the state stay as they were.
		if (view == null) {
			return;
		}
		ToolbarItem old = currentItem.get();
		try {
			// The old view hears onHidden only when the item really changes; reopening the current
			// item skips it but still calls onShown and binds shortcuts again.
			if (old != null && old != item && views.get(old) instanceof LicenseObserver) {
				((LicenseObserver) views.get(old)).onHidden(old);
			}
			view.toFront();
			// the views lie on one another: only the open one shows, the others would shine through
			views.values().forEach(other -> other.setVisible(other == view));
			if (view instanceof LicenseObserver) {
				LicenseObserver observer = (LicenseObserver) view;
				observer.onShown(item);
				// A new registry is built on every switch from the keyboard layout in the
				// preferences, so the scene carries only the opened view's bindings and a changed
				// layout takes effect at the next switch.
				ShortcutRegistry shortcuts = new ShortcutRegistry(LicenseManager2.getInstance().getPreferences().getKeyboardLayout());
				observer.bindShortcuts(item, shortcuts);
				shortcuts.applyToScene();
			}
			// Cleared only after the whole switch went through, so a listener on the state sees
			// null after a good switch.
			state.set(null);
		} catch (RuntimeException e) {
			ErrorReporter.logError(e);
			// The failure is logged and kept with the item's name; the steps after the throwing
			// one are skipped, so for example a view whose onShown throws gets no shortcuts.
			state.set(new ApiException(item.name(), e));
		}
		// Reached after a failure too, so the item counts as current even when its switch threw.
		currentItem.set(item);
	}

	public ReadOnlyObjectProperty<ToolbarItem> currentItemProperty() {
		return currentItem.getReadOnlyProperty();
	}

	public ToolbarItem getCurrentItem() {
		return currentItem.get();
	}

	/** The last failure to switch views; <code>null</code> after a switch went well. */
	public ObjectProperty<ApiException> stateProperty() {
		return state;
	}

	/** The view shown now, when it listens to the view manager. */
	public LicenseObserver getActiveView() {
		Node view = views.get(currentItem.get());
		// Before the first open the current item is null, and the enum map returns null for a null
		// key, so this returns null.
		return view instanceof LicenseObserver ? (LicenseObserver) view : null;
	}

	/** The toolbar's first button: back to the project explorer. */
	public MenuAction getBrandAction() {
		if (brandAction == null) {
			// Made on first use and then reused, so every caller gets the same action object.
			brandAction = new OpenProjectExplorerAction();
		}
		return brandAction;
	}

	// ----------------------------------------------------------------- calculated results (report side)

	/** The results calculated in this run of the program, the newest first. */
	private final javafx.collections.ObservableList<ReportEntry> entries = javafx.collections.FXCollections.observableArrayList();

	/** The result the report viewer shows. */
	private final ObjectProperty<com.solrirel.license.core.ResultViewModel> shownResult = new SimpleObjectProperty<>();

	/** Whether the result shown is saved in a project (then there is nothing to save). */
	private final javafx.beans.property.BooleanProperty saved = new javafx.beans.property.SimpleBooleanProperty(true);

	/** Shows the result in the report viewer; a new result joins the list of results. */
	public void handle(com.solrirel.license.core.ResultViewModel result) {
		applySavedChartLooks(result);
		// Entries are matched by identity with each entry's still-reachable model, so handling the
		// same object twice adds one entry; new ones go to index 0 to keep the newest first.
		if (entries.stream().noneMatch(e -> e.getProject() == result)) {
			entries.add(0, new ReportEntry(result));
		}
		// a result not saved into a project yet can be saved
		saved.set(result.getSavedReport() != null);
		// The result is set before the view opens, so when the report viewer hears onShown,
		// getShownResult already gives this result.
		shownResult.set(result);
		open(ToolbarItem.REPORT_VIEWER);
	}

	/** Discards the result of the entry; the report viewer no longer shows it. */
	public void discard(ReportEntry entry) {
		entries.remove(entry);
		// The viewer is cleared only when the entry's model is still reachable and is the one
		// shown; otherwise the entry just leaves the list.
		if (entry.getProject() != null && entry.getProject() == shownResult.get()) {
			shownResult.set(null);
		}
	}

	public javafx.collections.ObservableList<ReportEntry> getEntries() {
		return entries;
	}

	public com.solrirel.license.core.ResultViewModel getShownResult() {
		return shownResult.get();
	}

	public ObjectProperty<com.solrirel.license.core.ResultViewModel> shownResultProperty() {
		return shownResult;
	}

	public javafx.beans.property.BooleanProperty savedProperty() {
		return saved;
	}

	/** The results of the two panels of the comparison. */
	private final ObjectProperty<com.solrirel.license.core.ResultViewModel> firstResult = new SimpleObjectProperty<>();
	private final ObjectProperty<com.solrirel.license.core.ResultViewModel> secondResult = new SimpleObjectProperty<>();

	/** Whether the second panel of the comparison follows the sections the first one shows. */
	private final javafx.beans.property.BooleanProperty synchronizedNavigation = new javafx.beans.property.SimpleBooleanProperty(false);

	/**
	 * Added to the first panel's position in showFirst; each new section of the first result is
	 * copied to the second result while synchronization is on and a second result exists.
	 * Switching synchronization on moves nothing until the first panel moves again.
	 */
	private final javafx.beans.value.ChangeListener<com.solrirel.license.core.BookingSlot> followFirstPanel = (o, old, slot) -> {
		if (synchronizedNavigation.get() && secondResult.get() != null) {
			secondResult.get().setPosition(slot);
		}
	};

	/** Compares the two results side by side; the toolbar offers to go back to the view it came from. */
	public void compare(com.solrirel.license.core.ResultViewModel first, com.solrirel.license.core.ResultViewModel second, ToolbarItem from) {
		// The viewer is reset before either panel is filled, so it starts from its cleared state.
		com.solrirel.compare.ui.CompareViewer.getInstance().reset();
		showFirst(first);
		showSecond(second);
		com.solrirel.compare.ui.CompareViewer.getInstance().showCompare(first, second, from);
		open(ToolbarItem.COMPARE_VIEWER);
	}

	/** Compares the result with another one chosen from the list of results. */
	public void apply(com.solrirel.license.core.ResultViewModel item, com.solrirel.license.core.ResultViewModel other) {
		// Passing the report viewer as origin makes the comparison's way back lead to the report
		// viewer.
		compare(item, other, ToolbarItem.REPORT_VIEWER);
	}

	/** Shows the result in the first panel of the comparison. */
	public void showFirst(com.solrirel.license.core.ResultViewModel result) {
		if (firstResult.get() != null) {
			// Taking the listener off the old result stops a result no longer shown from driving
			// the second panel; showFirst(null) only takes it off.
			firstResult.get().positionProperty().removeListener(followFirstPanel);
		}
		firstResult.set(result);
		if (result != null) {
			result.positionProperty().addListener(followFirstPanel);
		}
	}

	/** Shows the result in the second panel of the comparison. */
	public void showSecond(com.solrirel.license.core.ResultViewModel result) {
		secondResult.set(result);
		// With synchronization on, a newly shown second result starts at the section the first
		// panel shows.
		if (result != null && synchronizedNavigation.get() && firstResult.get() != null) {
			result.setPosition(firstResult.get().positionProperty().get());
		}
	}

	public com.solrirel.license.core.ResultViewModel getFirstResult() {
		return firstResult.get();
	}

	public com.solrirel.license.core.ResultViewModel getSecondResult() {
		return secondResult.get();
	}

	/** Whether navigation is synchronized: then the second panel cannot choose its own section. */
	public javafx.beans.property.BooleanProperty synchronizedNavigationProperty() {
		return synchronizedNavigation;
	}

	/** Navigation can be synchronized when both panels show results of the same algorithm. */
	public javafx.beans.binding.BooleanBinding syncAvailableProperty() {
		// A new binding on every call, watching only the two panel properties: two results of the
		// same algorithm give true, and a null on either side gives false.
		return javafx.beans.binding.Bindings.createBooleanBinding(() -> firstResult.get() != null && secondResult.get() != null
				&& firstResult.get().getAlgorithm() == secondResult.get().getAlgorithm(), firstResult, secondResult);
	}

	// ------------------------------------------------------------------------------ saved reports

	/**
	 * Saves the result the report viewer shows into the project under the name (the report file
	 * extension is added); a saved report of that name is replaced. The result then counts as
	 * saved, and lists of saved reports show it as open. Returns false, after telling the user,
	 * when the report could not be written.
	 */
	public boolean saveReport(com.solrirel.integrity.verify.Workspace project, String name) {
		com.solrirel.license.core.ResultViewModel result = getShownResult();
		if (result == null || project == null) {
			return false;
		}
		// The file name is the given name, a dot and the report extension; the name itself is not
		// checked here.
		String fileName = name + "." + com.solrirel.licensing.client2.SettingsFile.REPORT_FILE.getExtension();
		// The report is first written into memory, so a failure while writing leaves the project
		// untouched and returns false after ErrorReporter.report.
		java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
		try {
			ReportArchive.write(result, content);
		} catch (java.io.IOException | RuntimeException e) {
			com.solrirel.logging.ErrorReporter.report(e);
			return false;
		}
		// A null from addStream counts as a failed save: the user sees an error naming the file,
		// and the result stays unsaved.
		if (project.addStream(fileName, new java.io.ByteArrayInputStream(content.toByteArray())) == null) {
			com.solrirel.licensing2.Dialogs.showError(com.solrirel.licensing9.Translation.ReportFileNameDialog_save_report,
					com.solrirel.licensing9.Translation.UNTRANSLATED(fileName));
			return false;
		}
		// The result now points to the session of the file just added, so a later handle of this
		// result sets the saved flag to true.
		result.setSavedReport(project.openSession(null, fileName));
		// the project explorer lists the saved report
		com.solrirel.crypto.SimpleEventBus.getInstance().report(com.solrirel.crypto.StoreKey.RESOURCE_ADDED, result.getSavedReport());
		saved.set(true);
		return true;
	}

	/** The result saved in the report file, or null (after telling the user) when it cannot be read. */
	public com.solrirel.license.core.ResultViewModel openReport(com.solrirel.integrity.verify.ProjectSession session) {
		// The stream is closed on every path; a read failure, checked or unchecked, is reported
		// and gives null instead of throwing.
		try (java.io.InputStream in = java.nio.file.Files.newInputStream(session.getFile().toPath())) {
			com.solrirel.license.core.ResultViewModel result = ReportArchive.read(in);
			// A result read from a file is tied to its session, which is how it counts as saved.
			result.setSavedReport(session);
			return result;
		} catch (java.io.IOException | RuntimeException e) {
			com.solrirel.logging.ErrorReporter.report(e);
			return null;
		}
	}

	/** Shows the saved report in the first panel of the comparison. */
	public void showFirst(com.solrirel.integrity.verify.ProjectSession session) {
		com.solrirel.license.core.ResultViewModel result = openReport(session);
		// A report that cannot be read leaves the panel as it was; openReport has already reported
		// the failure.
		if (result != null) {
			showFirst(result);
		}
	}

	/** Shows the saved report in the second panel of the comparison. */
	public void showSecond(com.solrirel.integrity.verify.ProjectSession session) {
		com.solrirel.license.core.ResultViewModel result = openReport(session);
		if (result != null) {
			showSecond(result);
		}
	}

	/** Gives the charts of the result the looks the user saved as default for their kinds. */
	private static void applySavedChartLooks(com.solrirel.license.core.ResultViewModel result) {
		com.solrirel.api.preferences.LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
		// For each chart kind with a stored look, that look is passed to every report of the
		// result, one kind after another in ChartType order; kinds with no stored look are
		// skipped.
		for (com.solrirel.api.preferences.ChartType type : com.solrirel.api.preferences.ChartType.values()) {
			com.solrirel.api.preferences.ChartPreferences look = preferences.getChartPreferences(type);
			if (look != null) {
				result.getReports().values().forEach(report -> report.applyPreferences(look));
			}
		}
	}

	/** Gives the charts of that kind in every result of this run the look the user saved as default. */
	public void applyChartLook(com.solrirel.api.preferences.ChartPreferences look) {
		for (ReportEntry entry : entries) {
			// Entries whose model the garbage collector has cleared are skipped; only results
			// still in memory take the new look.
			if (entry.getProject() != null) {
				entry.getProject().getReports().values().forEach(report -> report.applyPreferences(look));
			}
		}
	}

	/** Compares the result with a saved report. */
	public void apply(com.solrirel.license.core.ResultViewModel item, com.solrirel.integrity.verify.ProjectSession other) {
		com.solrirel.license.core.ResultViewModel opened = openReport(other);
		// When the saved report cannot be read, no comparison starts and the view stays as it was.
		if (opened != null) {
			apply(item, opened);
		}
	}

	/** Compares two saved reports, from the project explorer. */
	public void compare(com.solrirel.integrity.verify.ProjectSession first, com.solrirel.integrity.verify.ProjectSession second) {
		com.solrirel.license.core.ResultViewModel one = openReport(first);
		com.solrirel.license.core.ResultViewModel two = openReport(second);
		// Both reports must be readable; with either one null the comparison does not open.
		if (one != null && two != null) {
			compare(one, two, ToolbarItem.PROJECT_EXPLORER);
		}
	}

	/** Shows a saved report in the report viewer; it is saved, so there is nothing to save. */
	public void handle(com.solrirel.integrity.verify.ProjectSession session) {
		com.solrirel.license.core.ResultViewModel result = openReport(session);
		if (result != null) {
			// Unlike the handle taking a result, this does not add an entry, so a report opened
			// from a project stays out of the list of this run's results.
			applySavedChartLooks(result);
			shownResult.set(result);
			saved.set(true);
			open(ToolbarItem.REPORT_VIEWER);
		}
	}
}
