/*
 * A singleton registry of finished calculations keyed by request id. submit wraps a request's data
 * in a ResultViewModel and a ReportEntry and stores the entry. openReport remembers the request,
 * looks its entry up and passes the entry's project to the report session. run drops every entry
 * the session no longer lists. The map and the open request are only touched while holding the
 * instance monitor.
 */
package com.solrirel.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrirel.gui.model.model.ReportRequest;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license4.ReportEntry;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;

/**
 * Keeps the results of the calculations run in this session and opens their reports in the
 * report viewer.
 */
public final class CalculationService {

	private static final CalculationService INSTANCE = new CalculationService();

	/**
	 * Insertion-ordered. Submitting the same id again replaces the earlier entry but keeps its
	 * original position.
	 */
	private final Map<String, ReportEntry> results = new LinkedHashMap<>();
	private ReportRequest openRequest;

	private CalculationService() {
	}

	public static CalculationService getInstance() {
		return INSTANCE;
	}

	/**
	 * Records the finished calculation under its request id.
	 *
	 * @return The result as the model editor shows it: its algorithm, and its reports with the
	 *         models they were calculated for.
	 */
	public synchronized ReportEntry submit(ReportRequest request) {
		ResultViewModel model = new ResultViewModel(request.getAlgorithm(), request.getWorkspaceName(),
				request.getModelName(), request.getProjectKey(), request.getDataFileName(), request.getModels(),
				request.getReports());
		ReportEntry result = new ReportEntry(model);
		results.put(request.getId(), result);
		return result;
	}

	public synchronized ReportEntry getResult(String id) {
		return results.get(id);
	}

	/**
	 * Shows the result of the request in the report viewer (it joins the session's results) and
	 * switches the main window to it.
	 */
	public void openReport(ReportRequest request) {
		ReportEntry result;
		// Only the field update and the lookup run under the lock; the report session is called
		// after the lock is released, so the monitor is never held while the session works.
		synchronized (this) {
			openRequest = request;
			result = results.get(request.getId());
		}
		// With no stored entry for the id, or an entry without a project, the report viewer is
		// simply brought to the front.
		if (result != null && result.getProject() != null) {
			ReportSession.getInstance().handle(result.getProject());
		}
		else {
			ReportSession.getInstance().open(ToolbarItem.REPORT_VIEWER);
		}
	}

	/**
	 * Forgets the kept results the report session no longer lists (the user discarded them).
	 */
	public void run() {
		List<ReportEntry> listed = ReportSession.getInstance().getEntries();
		synchronized (this) {
			// Membership uses List.contains, so an entry survives only if the session's list holds
			// an equal ReportEntry.
			results.values().removeIf(result -> !listed.contains(result));
		}
	}

	/** The request whose reports the report viewer shows, null before the first. */
	public synchronized ReportRequest getOpenRequest() {
		return openRequest;
	}
}
