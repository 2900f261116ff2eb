/*
 * Assembles a report for one model run: the constructor creates an empty report named after the
 * data settings' model name, and execute fills it. The common sections come first: a settings
 * section built by collectTables, then a binary variable encoding section when the data has a
 * reverse table. The subclass's fillOutput then adds its own sections to that same report.
 */
package com.solrirel.license6;

import static com.solrirel.core.report.model.ReportSection.section;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

public abstract class AbstractReport<D extends DataModel, E extends IndicatorModel> {
	protected final Weighting context;
	protected final D data;
	protected final E parameters;
	protected final ModelFileSettings settings;
	/**
	 * Report that execute fills and returns; it is created once per instance in the constructor.
	 */
	private final ReportModel output;
	
	public AbstractReport(AlgorithmType reportContext, Weighting context, D data, E parameters, ModelFileSettings settings) {
		this.context = context;
		this.data = data;
		this.parameters = parameters;
		this.settings = settings;
		DataSettings dataSettings = settings.getDataSettings();
		this.output = new ReportModel(reportContext, dataSettings.getModelName());
	}
	
	
	public final ReportModel execute(com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo modelInfo) {
		// The settings section's tables are, in order: the general settings table, each relevant
		// settings table that has rows, and then the weighting table if there is one.
		section(output, ReportType.ALGORITHM, Translation.Report_settings).withTables(collectTables(modelInfo, data));
		Matrix reverseTable = data.getReverseTable();
		// The encoding section is added only when the data has a reverse table, so data without
		// one gives no such section.
		if(reverseTable != null)
		section(output, ReportType.MODEL_AND_DATA, Translation.Report_binary_variable_encoding).addItem(reverseTable);
		
		// Runs after the common sections, so the subclass's sections come after them in the
		// report.
		fillOutput(output);	
		
		return output;
	}
	
	protected abstract void fillOutput(ReportModel output);
	
	
	private static List<Triple<?, ?, ?>> collectTables(com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo modelInfo, DataModel data) {
		List<Triple<?, ?, ?>> tables = new ArrayList<>();
		tables.add(settingsTable(modelInfo));							
		
		// Settings tables that are null or have zero rows are skipped, so empty tables never
		// appear.
		modelInfo.getSettings().getRelevantSettings(modelInfo.getContext())
			.stream()	
			.map(AbstractSettings::getHumanReadableSettings)
			.filter(Objects::nonNull)
			.filter(i -> i.rows() > 0)
			.forEach(tables::add);
		
		// Only data that also implements WeightingModelReport adds a weighting table.
		if(data instanceof WeightingModelReport) {
			tables.add(((WeightingModelReport) data).buildWeightingTable());
		}
		
		return tables;
	}
	
	  
	  
	private static Triple<String, String,String> settingsTable(com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo modelInfo){
		ReportTableBuilder settingsReport = new ReportTableBuilder(Translation.AlgorithmDialog_data_file.translation());
		
		settingsReport.addLine(Translation.AlgorithmDialog_data_file.translation(), modelInfo.getParent().getName());
		// For covariance data the table holds only the data file line.
		if(!modelInfo.getModelSpec().isCovarianceData()) {
			DataSettings dataSettings = modelInfo.getSettings().getDataSettings();	
			if(modelInfo.getModelSpec().containsMissingValues())
				settingsReport.addLine(Translation.Report_algorithm_to_handle_missing_data.translation(), dataSettings.getAlgorithm().getLabel().translation());
			// A null weighting vector is shown as "-" rather than left blank.
			if(modelInfo.getContext().supportsWeightingVector())
				settingsReport.addLine(Translation.Report_weighting_vector.translation(), dataSettings.getWeightingVector() != null ? dataSettings.getWeightingVector() : "-");
		}
		
		return settingsReport.create();
	}
	
}
