/*
 * Turns a PermutationResult into report sections and charts. fillOutput puts the two test tables
 * in the final section, the original and per-permutation effect sizes in the algorithm section,
 * and the data table in the model-and-data section. The NCA of the original sample is supplied
 * separately, at construction. It feeds both the original-effect-size section and all four result
 * charts.
 */
package com.solrirel.integrity9;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.integrity.guard.Result;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

/**
 * The report of the NCA permutation test: the effect sizes with their thresholds and p values for
 * the CE-FDH and CR-FDH ceiling lines, the effect sizes of the original sample and of every
 * permutation, and the data; the effect sizes and p values also go to the model view.
 */
final class PermutationTask extends AbstractReport<Dataset, PermutationResult> {

	/** The NCA of the original sample. */
	private final Result original;

	PermutationTask(Weighting weighting, Dataset data, PermutationResult result, ModelFileSettings settings,
			Result original) {
		// The base class keeps the weighting, data, result and settings. This class keeps only the
		// original-sample NCA; fillOutput reads the result's tables through the inherited
		// parameters field.
		super(AlgorithmType.NECESSARY_CONDITION_ANALYSIS_PERMUTATION, weighting, data, result, settings);
		this.original = original;
	}

	@Override
	protected void fillOutput(ReportModel report) {
		// Only the CE-FDH table is expanded; the CR-FDH table is added without calling expand().
		ReportSection.section(report, ReportType.FINAL, Translation.NcaPermutation_CE_FDH_effect_size_and_p_value)
				.addItem(parameters.getCeTest()).expand();
		ReportSection.section(report, ReportType.FINAL, Translation.NcaPermutation_CR_FDH_effect_size_and_p_value)
				.addItem(parameters.getCrTest());

		// The original effect sizes come from the separate NCA result, not from the permutation
		// result's matrices.
		ReportSection.section(report, ReportType.ALGORITHM, Translation.NcaPermutation_original_effect_size)
				.addField(Translation.Nca_CE_FDH, original.getCeEffectSizes())
				.addField(Translation.Nca_CR_FDH, original.getCrEffectSizes());
		ReportSection.section(report, ReportType.ALGORITHM, Translation.NcaPermutation_permutations)
				.addField(Translation.Nca_CE_FDH, parameters.getCeMatrix())
				.addField(Translation.Nca_CR_FDH, parameters.getCrMatrix());

		// The heading of the data section reuses the multiple-regression translation key.
		ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_data)
				.addItem(data.getDataTable());

		// Each ceiling line gets two charts: the original effect sizes alone, and the same effect
		// sizes paired with the permutation p values.
		report.addResultChart(ReportOutput.NCA_PERMUTATION_CE_FDH, original.getCeEffectSizes());
		report.addResultChart(ReportOutput.NCA_PERMUTATION_CR_FDH, original.getCrEffectSizes());
		report.addResultChart(ReportOutput.NCA_PERMUTATION_CE_FDH_P_VALUE, original.getCeEffectSizes(),
				parameters.getCePValue());
		report.addResultChart(ReportOutput.NCA_PERMUTATION_CR_FDH_P_VALUE, original.getCrEffectSizes(),
				parameters.getCrPValue());
	}
}
