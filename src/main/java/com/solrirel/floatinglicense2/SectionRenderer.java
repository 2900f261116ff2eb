/*
 * Builds a report for the CTAPLS algorithm from the weighting model data and a list of matrices.
 * fillOutput first lets ReportBuilder write the base report content, then appends one FINAL
 * section per matrix, in list order.
 */
package com.solrirel.floatinglicense2;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.Weighting;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;

public final class SectionRenderer extends AbstractReport<WeightingModelReport, JobLabelList> {

	public SectionRenderer(Weighting persistenceAdapter, WeightingModelReport data, JobLabelList parameters, ModelFileSettings context) {
		super(AlgorithmType.CTAPLS, persistenceAdapter, data, parameters, context);
	}

	@Override
	protected void fillOutput(ReportModel model) {

		ReportBuilder.buildReport(model, data, context);

		// matrices

		for (Matrix matrix : parameters.getItems()) {
			// The matrix's left corner description is wrapped as untranslated text, so it appears
			// verbatim as the section title.
			ReportSection.section(model, ReportType.FINAL, Translation.UNTRANSLATED(matrix.getLeftCornerDescription())).addItem(matrix);
		}
		
	}
	
	
}
