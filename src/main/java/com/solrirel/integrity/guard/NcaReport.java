package com.solrirel.integrity.guard;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.core.Weighting;

/**
 * Report for necessary condition analysis. The Chart parameters hold the computed NCA results, and
 * the Dataset supplies the input variables shown in the model-and-data section.
 */
final class NcaReport extends AbstractReport<Dataset, Chart> {

  public NcaReport(Weighting weighting, Dataset data, Chart parameters, ModelFileSettings settings) {
    super(AlgorithmType.NECESSARY_CONDITION_ANALYSIS, weighting, data, parameters, settings);
  }

  @Override
  protected void fillOutput(ReportModel model) {
    addRegressionData(model);
    addCeilingTables(model);
    addFdhResults(model);
  }

  private void addFdhResults(ReportModel model) {
    // The FDH results are stored as named report outputs rather than as tables.
    model.addResultChart(ReportOutput.NCA_CE_FDH, parameters.getCeFdh());
    model.addResultChart(ReportOutput.NCA_CR_FDH, parameters.getCrFdh());
  }

  private void addCeilingTables(ReportModel model) {
    ReportSection.section(model, ReportType.FINAL, Translation.Nca_ceiling_line_effect_size).addItem(parameters.getCeilingLineEffectSize()).expand();

    ReportSection.section(model, ReportType.FINAL, Translation.Nca_ceiling_lines)
      .addItem(parameters.getCeilingLines())
      .addItem(parameters.getCeilingLineSummary());

    ReportSection.section(model, ReportType.FINAL, Translation.Nca_corner_tables)
      .withTables(parameters.getCornerTables());

    // The section is created before the null check, so it exists even when no CE-FDH bottleneck
    // table was computed; a message then stands in for the table.
    final ReportSection ceBottleneckTables = ReportSection.section(model, ReportType.FINAL, Translation.Nca_CE_FDH_bottlenecktables);
    if (parameters.getCeBottleneckTables() != null) {
      // A new Canvas is set on the bottleneck table each time before it is added.
      parameters.getCeBottleneckTables().setCanvas(new Canvas());
      ceBottleneckTables.addItem(parameters.getCeBottleneckTables());
      ceBottleneckTables.addItem(parameters.getCeBottleneckRows());
      ceBottleneckTables.addItem(parameters.getCeBottleneckFooter());
    } else ceBottleneckTables.addNote(Translation.Nca_CE_FDH,
      Translation.Nca_bottlenecktable_for_this_ceiling_line_not_available);

    // Same handling as the CE-FDH section: a missing table yields the not-available message
    // instead of rows and footer.
    final ReportSection crBottleneckTables = ReportSection.section(model, ReportType.FINAL, Translation.Nca_CR_FDH_bottlenecktables);
    if (parameters.getCrBottleneckTables() != null) {
      parameters.getCrBottleneckTables().setCanvas(new Canvas());
      crBottleneckTables.addItem(parameters.getCrBottleneckTables());
      crBottleneckTables.addItem(parameters.getCrBottleneckRows());
      crBottleneckTables.addItem(parameters.getCrBottleneckFooter());
    } else crBottleneckTables.addNote(Translation.Nca_CR_FDH,
      Translation.Nca_bottlenecktable_for_this_ceiling_line_not_available);

    final ReportSection chartsTable = ReportSection.section(model, ReportType.FINAL, Translation.Nca_charts);
    // An empty chart list leaves the charts section with no charts.
    for (final ChartBuilder chart : parameters.getCharts())
      chartsTable.addChart(chart);
  }

  private void addRegressionData(ReportModel model) {

    ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_data)
      .addItem(data.getDataTable());

    ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_Descriptives)
      .addItem(ReportHelper.describeColumns(data.getDataTable(), context));
  }
}
