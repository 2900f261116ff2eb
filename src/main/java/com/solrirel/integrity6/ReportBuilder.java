package com.solrirel.integrity6;

import com.solrirel.license6.ReportHelper;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.data.table.format.Evaluator;
import com.solrirel.license.core.ReportModel;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.core.Weighting;

public final class ReportBuilder {

	@SuppressWarnings("boxing")
	public static void buildReport(ReportModel reportModel, WeightingModelReport alg, Weighting mode) {
		ReportSection.forModel(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_inner_model)
				.add(alg.getConstructTable().withEvaluator(new Evaluator()));
		ReportSection.forModel(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_outer_model)
				.add(alg.getConstructIndicatorMap().withEvaluator(new Evaluator()));

		if (alg.getPrimaryTable() != null) {
			Matrix columnsReport = ReportHelper.describeColumns(alg.getPrimaryTable(), mode);
			ReportSection.forModel(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_indicator_data_original)
					.add(alg.getPrimaryTable()).addAlgorithm(Translation.PlsAlgorithm_mv_descriptives, columnsReport);
		} else {
			ReportSection.forModel(reportModel, ReportType.MODEL_AND_DATA, Translation.Report_indicator_data_original)
					.add(alg.getPairTable())
					.add(alg.getSecondaryTable());
		}
	}
}
