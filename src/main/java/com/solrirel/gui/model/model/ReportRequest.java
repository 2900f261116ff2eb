/*
 * Carries what the report viewer needs about a finished calculation; all fields are set once
 * through the all-arguments constructor and read through getters. initialize must run before the
 * reports show model names: it builds one label list from the compared models and hands that same
 * list to every report.
 */
package com.solrirel.gui.model.model;

import java.util.List;
import java.util.Map;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license6.AlgorithmType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A finished calculation handed to the report viewer: its reports (one per data set), the model
 * and the models compared with it, and where they come from.
 */
@Getter
@AllArgsConstructor
public class ReportRequest {
	private final String id;
	private final String version;
	private final Map<String, ReportModel> reports;
	private final ModelDocument model;
	private final List<ModelDocument> models;
	private final String workspaceName;
	private final String projectKey;
	private final String modelName;
	private final String dataFileKey;
	private final String dataFileName;
	private final AlgorithmType algorithm;

	/** Gives each report the names the models carry in reports, in model order. */
	public void initialize() {
		// The labels follow the order of models, so a report's nth label names the nth compared
		// model.
		List<String> labels = models.stream().map(ModelDocument::getNameInReport).toList();
		reports.values().forEach(report -> report.setLabels(labels));
	}
}
