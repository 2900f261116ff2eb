package com.solrirel.core.report.model;

import java.util.List;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.LabelledTexts;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Adds one section (a {@link BookingGroup} under a title) to a report and fills it with tables,
 * charts and notes, in the order the calls come.
 */
public final class ReportSection {

	private final BookingGroup group;

	private ReportSection(BookingGroup group) {
		this.group = group;
	}

	/** Opens a new section with the given title at the end of the sections of this type. */
	public static ReportSection section(ReportModel report, ReportType type, LocalizedMessage title) {
		BookingGroup group = new BookingGroup(title);
		report.addItem(type, group);
		return new ReportSection(group);
	}

	/** Adds a table, a chart or a note; null (a result the algorithm did not produce) adds nothing. */
	public ReportSection addItem(LicenseStatusSource item) {
		if (item != null) {
			group.addItem(item);
		}
		return this;
	}

	public ReportSection addChart(ChartBuilder chart) {
		return addItem(chart);
	}

	/** Adds the table under the given title. */
	public ReportSection addField(LocalizedMessage title, Triple<?, ?, ?> table) {
		if (table != null) {
			table.setTitle(title);
		}
		return addItem(table);
	}

	/** Adds a text shown under the given label, in place of a result that is not there. */
	public ReportSection addNote(LocalizedMessage label, LocalizedMessage... texts) {
		return addItem(new LabelledTexts(label, texts));
	}

	public ReportSection withTables(List<? extends Triple<?, ?, ?>> tables) {
		tables.forEach(this::addItem);
		return this;
	}

	/** Shows the section opened in the report viewer. */
	public ReportSection expand() {
		group.setActive(true);
		return this;
	}

	/** Adds every table of the list in list order; a null table adds nothing. */
	@SuppressWarnings("rawtypes")
	public ReportSection setItems(List<? extends Triple> tables) {
		tables.forEach(this::addItem);
		return this;
	}
}
