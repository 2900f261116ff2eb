/*
 * Assembles the final output of a PLS_PCA report. It first hands the shared model output, data and
 * context to ReportBuilder, then adds a section for the whole PCA analysis and one section per
 * construct, each holding an eigenvalue table, scree plot, component weights and unrotated
 * loadings.
 */
package com.solrirel.integrity.check;

import static com.solrirel.licensing9.Translation.PcaAlgorithm_all_variables;
import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.core.Weighting;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;

public final class PlsPcaVariableReport
				extends
				AbstractReport<WeightingModelReport, PlsPcaParameters> {

	/**
	 * Fixes the algorithm type to PLS_PCA and passes every argument to the base class unchanged.
	 */
	public PlsPcaVariableReport(final Weighting algorithm, final WeightingModelReport data,
					final PlsPcaParameters context, final ModelFileSettings settings) {
		super(AlgorithmType.PLS_PCA, algorithm, data, context, settings);
	}

	@Override
	protected void fillOutput(final ReportModel output) {
		// Runs before the sections below, so the general report content comes first.
		ReportBuilder.buildReport(output, this.data, this.context);
		
		ReportSection.section(output, ReportType.FINAL, PcaAlgorithm_all_variables)
						.addItem(this.parameters.getPcaAnalysis().getEigenvalueTable())
						.addChart(this.parameters.getPcaAnalysis().createScreePlot())
						.addItem(this.parameters.getPcaAnalysis().getComponentWeights())
						.addItem(this.parameters.getPcaAnalysis().getUnrotatedLoadings());
		
		// one report section per construct
		for(Construct3 construct : this.parameters.getConstructResults().keySet()) {
			// The construct's caption, wrapped by UNTRANSLATED, titles the section. Sections
			// follow the key order of getConstructResults(), and an empty map adds none.
			ReportSection.section(output, ReportType.FINAL, UNTRANSLATED(construct.getCaption()))
			.addItem(this.parameters.getConstructResults().get(construct).getEigenvalueTable())
			.addChart(this.parameters.getConstructResults().get(construct).createScreePlot())
			.addItem(this.parameters.getConstructResults().get(construct).getComponentWeights())
			.addItem(this.parameters.getConstructResults().get(construct).getUnrotatedLoadings());
		}
	}
}
