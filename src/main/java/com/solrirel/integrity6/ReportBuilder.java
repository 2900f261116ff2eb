package com.solrirel.integrity6;

import com.solrirel.license6.ReportHelper;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.data.matrix.format.Evaluator;
import com.solrirel.license.core.ReportModel;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.core.Weighting;

public final class ReportBuilder {

	@SuppressWarnings("boxing")
	public static void buildReport(ReportModel reportModel, WeightingModelReport alg, Weighting mode) {
		ReportSection.section(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_inner_model)
				.addItem(alg.getConstructTable().withStyle(new Evaluator()));
		ReportSection.section(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_outer_model)
				.addItem(alg.getConstructIndicatorMap().withStyle(new Evaluator()));

		if (alg.getPrimaryTable() != null) {
			Matrix columnsReport = ReportHelper.describeColumns(alg.getPrimaryTable(), mode);
			ReportSection.section(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_indicator_data_original)
					.addItem(alg.getPrimaryTable()).addField(Translation.PlsAlgorithm_mv_descriptives, columnsReport);
		} else {
			ReportSection.section(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_indicator_data_original)
					.addItem(alg.getPairTable())
					.addItem(alg.getSecondaryTable());
		}
	}
}
