package com.solrirel.license.core;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.license6.AlgorithmType;

/**
 * The result of one calculation as the report viewer, the exports and the comparison show it:
 * the reports (one for each group of cases, keyed by the group's label, the whole data first),
 * the model documents they were calculated on, where they came from, the group shown and the
 * section shown.
 */
public class ResultViewModel {
	private final AlgorithmType algorithm;
	private final String projectName;
	private final String modelFileName;
	private final String modelFileUri;
	private final String dataFileName;
	private final LocalDateTime createdAt;
	private final List<ModelDocument> documents;
	private final Map<String, ReportModel> reports;
	private final StringProperty selectedKey = new SimpleStringProperty();
	private final ObjectProperty<BookingSlot> position = new SimpleObjectProperty<>();

	public ResultViewModel(AlgorithmType algorithm, String projectName, String modelFileName, String modelFileUri,
			String dataFileName, List<ModelDocument> documents, Map<String, ReportModel> reports) {
		if (reports.isEmpty()) {
			throw new IllegalArgumentException("a result holds at least one report");
		}
		this.algorithm = algorithm;
		this.projectName = projectName;
		this.modelFileName = modelFileName;
		this.modelFileUri = modelFileUri;
		this.dataFileName = dataFileName;
		this.createdAt = LocalDateTime.now();
		this.documents = new ArrayList<>(documents);
		this.reports = Collections.unmodifiableMap(new LinkedHashMap<>(reports));
		this.selectedKey.set(reports.keySet().iterator().next());
	}

	public AlgorithmType getAlgorithm() {
		return algorithm;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getModelFileName() {
		return modelFileName;
	}

	public String getModelFileUri() {
		return modelFileUri;
	}

	public String getDataFileName() {
		return dataFileName;
	}

	public LocalDateTime getCreatedAt() {
		return createdAt;
	}

	public List<ModelDocument> getDocuments() {
		return documents;
	}

	/** The reports by the label of their group, in the order of the groups. */
	public Map<String, ReportModel> getReports() {
		return reports;
	}

	public String[] getGroupKeys() {
		return reports.keySet().toArray(String[]::new);
	}

	public List<ReportModel> getGroups() {
		return new ArrayList<>(reports.values());
	}

	/** The label of the group shown. */
	public StringProperty selectedKeyProperty() {
		return selectedKey;
	}

	/** The report of the group shown. */
	public ReportModel getSelectedGroup() {
		ReportModel report = reports.get(selectedKey.get());
		return report != null ? report : reports.values().iterator().next();
	}

	/** The section shown, and the item in it. */
	public ObjectProperty<BookingSlot> positionProperty() {
		return position;
	}

	public void setPosition(BookingSlot slot) {
		position.set(slot);
	}

	/** Shows the first item of the section. */
	public void setSelection(ActionRef section) {
		position.set(new BookingSlot(section, 0));
	}
}
