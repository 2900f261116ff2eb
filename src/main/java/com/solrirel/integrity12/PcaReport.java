/*
 * Builds the output of a PCA run within the CBSEM algorithm family. It first writes one section
 * covering all variables, then one section per construct. Each section lists, in order, the
 * eigenvalue table, a scree plot, component weights and unrotated loadings, all drawn from the
 * parameters the base report holds.
 */
package com.solrirel.integrity12;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;

final class PcaReport extends AbstractReport<SemAlgorithm, Model> {

    /**
     * The algorithm type is fixed to CBSEM_PCA, so callers supply only the weighting, algorithm,
     * model and settings.
     */
    public PcaReport(Weighting weighting, SemAlgorithm algorithm, Model model, ModelFileSettings settings) {
        super(AlgorithmType.CBSEM_PCA, weighting, algorithm, model, settings);
    }

    /**
     * The all-variables section is added before the loop, so it always comes first in the report.
     */
    @Override protected void fillOutput(final ReportModel reportModel) {
        ReportSection.section(reportModel, ReportType.FINAL, Translation.PcaAlgorithm_all_variables)
        .addItem(parameters.getAnalysis().getEigenvalueTable())
        .addChart(parameters.getAnalysis().createScreePlot())
        .addItem(parameters.getAnalysis().getComponentWeights())
        .addItem(parameters.getAnalysis().getUnrotatedLoadings())
        ;
        // Sections follow the iteration order of the construct map, and each heading uses the
        // construct's caption without translation.
        for(final Construct3 construct : parameters.getPcaByConstruct().keySet())
            ReportSection.section(reportModel, ReportType.FINAL, Translation.UNTRANSLATED(construct.getCaption()))
            .addItem(parameters.getPcaByConstruct().get(construct).getEigenvalueTable())
            .addChart(parameters.getPcaByConstruct().get(construct).createScreePlot())
            .addItem(parameters.getPcaByConstruct().get(construct).getComponentWeights())
            .addItem(parameters.getPcaByConstruct().get(construct).getUnrotatedLoadings())
        ;
    }
}
