package com.solrirel.license.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.solrirel.Assertions;
import com.solrirel.api.preferences.ChartPreferences;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license.client.Model;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;

/**
 * Model of the content of a report.
 * Contains some additional information that may be displayed.
 *
 */
public class ReportModel {
	/**
	 * Source providing result data to the report
	 */
	private AlgorithmType source;

	/**
	 * Filename of the model represented by this report
	 */
	private String modelFileName;

	/**
	 * Timestamp indicating when this report was created.
	 */
	private long timestamp;

	/**
	 * Info data attached to this report
	 */
	private InfoProvider info;

	/**
	 * Report items stored by type
	 */
	private Map<ReportType, List<BookingGroup>> groupedItems;
	
	/**
	 * List of warnings issued in this report
	 */
	private List<String> warnings;
	
	/**
	 * List of confidence parameters registered at this report
	 */
	private List<ConfidenceCalculator> parameters;
	/**
	 * Generated charts for this report
	 */
	private List<Decoration>charts;
	
	/**
	 * List of sub reports in this report document
	 */
	private List<ProjectDocument> subReports;
	
	/**
	 * List of labels
	 */
	private List<String> labels;
	
	/**
	 * Creates a new instance of this report using the current client timestamp as generation time
	 * @param source
	 * @param modelFileName
	 */
	public ReportModel(AlgorithmType source, String modelFileName) {
		// Uses milliseconds since the epoch.
		this(source, modelFileName, System.currentTimeMillis());
	}
	
	/**
	 * Creates a new instance of this report representing given data
	 * @param source
	 * @param modelFileName
	 * @param generationTime
	 */
	public ReportModel(AlgorithmType source, String modelFileName , long generationTime) {
		// Source and model file name are required; the other fields may be set later.
		Assertions.assertNotNull(source);
		Assertions.assertNotNull(modelFileName);
		this.source = source;
		this.modelFileName = modelFileName;
		this.timestamp = generationTime;
		charts = new ArrayList<>();
		// LinkedHashMap keeps ReportType declaration order, so bindItems and applyPreferences
		// visit the groups in that order.
		groupedItems = new LinkedHashMap<>();
		// Every ReportType gets an empty list up front, so addItem and getItems never meet a
		// missing key for a non-null type.
		for (ReportType type: ReportType.values()) {
			groupedItems.put(type, new ArrayList<>());
		}
		subReports = new ArrayList<>();
	}
	
	/**
	 * Sets the labels
	 * @param labels
	 */
	public void setLabels(List<String> labels) {
		// Kept by reference; null until set.
		this.labels = labels;
	}
	
	/**
	 * Optionally returns labels
	 * @return
	 */
	public List<String> getLabels(){
		return labels;
	}
	
	/**
	 * Adds a report to this document instance
	 * @param subReport
	 */
	public void addSubReport(ProjectDocument subReport) {
		subReports.add(subReport);
	}
	
	/**
	 * @return sub reports for this document
	 */
	public List<ProjectDocument> getSubReports(){
		// Returns the live list, so changes by the caller change this report.
		return subReports;
	}
	
	/**
	 * Sets the info data of this report
	 * @param info
	 */
	public void setInfo(InfoProvider info) {
		this.info = info;
	}
	
	/**
	 * @return info data attached to this report
	 */
	public InfoProvider getInfo() {
		return info;
	}
	
	public List<Decoration> getCharts() {
		return charts;
	}
	
	public void addChart(Decoration chart) {
		charts.add(chart);
	}
	
	public void addResultChart(int index, ReportOutput type, List first, List second) {
		// The enum constant name serves as the chart name; second may be null.
		Decoration chart = ChartFactory.createChart(index, type.name(), type.getSettingsModel(), type.getResultKey(), first, second);
		charts.add(chart);
	}
	
	public void addResultChart(ReportOutput type, List first, List second) {
		addResultChart(0, type, first, second);
	}
	
	public void addResultChart(ReportOutput type, Matrix<?, ?> first) {
		// List.of rejects null elements, so first must not be null here, unlike the two-matrix
		// variants.
		addResultChart(0, type, List.of(first), null);
	}
	
	public void addResultChart(int index, ReportOutput type, Matrix<?, ?> first) {
		addResultChart(index, type, List.of(first), null);
	}
	
	public void addResultChart(ReportOutput type, List first) {
		addResultChart(0, type, first, null);
	}
	
	public void addResultChart(int index, ReportOutput type, List first) {
		addResultChart(index, type, first, null);
	}
	
	public void addResultChart(ReportOutput type, Matrix<?, ?> first, Matrix<?, ?> second) {
		// A null matrix becomes a null list, because List.of(null) would throw.
		addResultChart(0, type, 
			first == null ? null : List.of(first), 
			second == null ? null : List.of(second)
		);
	}
	
	public void addResultChart(int index, ReportOutput type, Matrix<?, ?> first, Matrix<?, ?> second) {
		addResultChart(index, type, 
			first == null ? null : List.of(first), 
			second == null ? null : List.of(second)
		);
	}
	
	public void addResultCharts(int index, ReportOutput type, List lst) {
		Decoration chart = ChartFactory.createChart(index, type.name(), type.getSettingsModel(), type.getResultKey(), lst);
		charts.add(chart);
	}
	
	public void addResultCharts(ReportOutput type, List lst) {
		addResultCharts(0, type, lst);
	}
	
	public void addResultCharts(ReportOutput type, Matrix<? extends Model, String> value) {
		// A null matrix adds no chart instead of reaching List.of, which would throw.
		if (value == null) {
			return;
		}
		addResultCharts(0, type, List.of(value));
	}
	
	public void addResultCharts(int index, ReportOutput type, Matrix<? extends Model, String> value) {
		if (value == null) {
			return;
		}
		addResultCharts(index, type, List.of(value));
	}
	
	public void addItem(ReportType reportType, BookingGroup item) {
		// A null reportType finds no list here and fails on add.
		groupedItems.get(reportType).add(item);
	}
	
	/**
	 * Triggers the {@link ChartBuilder} for each included chart instance
	 */
	public void bindItems() {
		groupedItems.values().forEach(lst ->
			lst.forEach(bg -> 
				bg.listCharts().forEach(chart -> {
					ChartBuilder.build(chart);
				})
			)
		);
	}
	
	/**
	 * Applies given preferences to all included chart instances
	 * @param prefs
	 */
	public void applyPreferences(ChartPreferences prefs) {
		groupedItems.values().forEach(lst ->
			lst.forEach(bg -> 
				bg.listCharts().stream()
				.filter(chart -> chart.getChartGroup() == prefs.getChartGroup())
				.forEach(chart -> {
					prefs.getChartGroup()
						.getConfig()
						.applyTo(chart, prefs);
				})
			)
		);
	}
	
	/**
	 * Adds a warning to this report
	 * @param warning
	 */
	public void addWarning(String warning) {
		// The list is created on the first warning, so getWarnings returns null while there are
		// none.
		if (warnings == null) {
			warnings = new ArrayList<>();
		}
		warnings.add(warning);
	}
	
	/**
	 * Returns the report source attached to this model
	 * @return
	 */
	public AlgorithmType getSource() {
		return source;
	}
	
	/**
	 * Returns if this report contains charts
	 * @return
	 */
	public boolean hasCharts() {
		return !charts.isEmpty();
	}
	
	/**
	 * Returns all charts for wanted chart type
	 * @param type
	 * @return
	 */
	public List<Decoration> getChartsFor(NavigationNodeType type) {
		// Builds a new list on each call; types are compared by identity.
		return charts.stream()
			.filter(c -> type == c.getType())
			.collect(Collectors.toList());
	}
	
	/**
	 * Returns confidence parameters attached to this result
	 * @return
	 */
	public List<ConfidenceCalculator> getParameters(){
		// Null until setParameters is called.
		return parameters;
	}
	
	public String getModelFileName() {
		return modelFileName;
	}
	
	public LocalizedMessage createReport() {
		// The model file name is the only message parameter.
		return Translation.Report_report_x.withParameters(modelFileName);
	}
	
	/**
	 * Returns report items for wanted report data type
	 * @param reportType
	 * @return
	 */
	public List<BookingGroup> getItems(ReportType reportType){
		// Returns the live list; it is empty for a type with no items.
		return groupedItems.get(reportType);
	}
	
	/**
	 * @return warnings that should be displayed
	 */
	public List<String> getWarnings(){
		return warnings;
	}
	
	/**
	 * @return timestamp when this report was created
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Stores parameters to this report instance
	 * @param params
	 */
	public void setParameters(List<ConfidenceCalculator> params) {
		this.parameters = params;
	}


	/** Adds the name of the next segment (or group) to the labels of this report. */
	public void addSegmentName(String name) {
		if (labels == null) {
			labels = new ArrayList<>();
		}
		labels.add(name);
	}
}
