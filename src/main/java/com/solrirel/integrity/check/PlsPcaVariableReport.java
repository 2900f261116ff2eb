package com.solrirel.integrity.check;

import static com.solrirel.licensing9.Translation.PcaAlgorithm_all_variables;
import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.core.Construct;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.core.Weighting;
import com.solrirel.gui.report.output.ReportItemBuilder;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;

final class PlsPcaVariableReport
				extends
				AbstractReport<WeightingModelReport, PlsPcaParameters> {

	public PlsPcaVariableReport(final Weighting algorithm, final WeightingModelReport data,
					final PlsPcaParameters context, final ModelFileSettings settings) {
		super(AlgorithmType.PLS_PCA, algorithm, data, context, settings);
	}

	@Override
	protected void fillOutput(final ReportModel output) {
		// The shared weighting report is built first, so the PCA sections follow it in the output.
		ReportBuilder.buildReport(output, this.data, this.context);
		
		// This is the whole-model PCA section. Each section lists eigenvalues, scree plot,
		// component weights and loadings, in that order.
		ReportItemBuilder.create(output, ReportType.FINAL, PcaAlgorithm_all_variables)
						.addTable(this.parameters.getPcaAnalysis().getEigenvalueTable())
						.addChart(this.parameters.getPcaAnalysis().createScreePlot())
						.addTable(this.parameters.getPcaAnalysis().getComponentWeights())
						.addTable(this.parameters.getPcaAnalysis().getLoadings());
		
		// one report section per construct
		for(Construct construct : this.parameters.getConstructResults().keySet()) {
			// Sections follow the map's key iteration order. The caption is shown as is and marked
			// untranslated. A construct mapped to null throws here.
			ReportItemBuilder.create(output, ReportType.FINAL, UNTRANSLATED(construct.getCaption()))
			.addTable(this.parameters.getConstructResults().get(construct).getEigenvalueTable())
			.addChart(this.parameters.getConstructResults().get(construct).createScreePlot())
			.addTable(this.parameters.getConstructResults().get(construct).getComponentWeights())
			.addTable(this.parameters.getConstructResults().get(construct).getLoadings());
		}
	}
}
