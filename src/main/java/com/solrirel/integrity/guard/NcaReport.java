/*
 * Turns a necessary condition analysis Result into report content. fillOutput first adds the data
 * table and its column descriptives, then the final sections (effect sizes, ceiling line
 * summaries, peer point matrices, bottleneck tables and charts), and last the CE-FDH and CR-FDH
 * effect size charts. Each bottleneck section holds either three tables or, when the values table
 * is missing, a note. ceilingLineCharts draws one chart per condition with its cases, a step line
 * through the peer points and the straight CR-FDH ceiling.
 */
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
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.preferences.ChartType;
import com.solrirel.licensing4.AxisOptions;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.licensing4.LineSeriesStyle;
import com.solrirel.licensing4.ScatterSeries;
import com.solrirel.licensing4.SymbolShape;

import java.util.ArrayList;
import java.util.List;

/**
 * data and parameters, the Dataset and the Result, are fields of AbstractReport that the
 * constructor passes up.
 */
final class NcaReport extends AbstractReport<Dataset, Result> {

  public NcaReport(Weighting weighting, Dataset data, Result parameters, ModelFileSettings settings) {
    super(AlgorithmType.NECESSARY_CONDITION_ANALYSIS, weighting, data, parameters, settings);
  }

  @Override
  protected void fillOutput(ReportModel model) {
    // Model and data sections are added before the final result sections and the effect size
    // charts.
    addRegressionData(model);
    addCeilingTables(model);
    addFdhResults(model);
  }

  private void addFdhResults(ReportModel model) {
    model.addResultChart(ReportOutput.NCA_CE_FDH, parameters.getCeEffectSizes());
    model.addResultChart(ReportOutput.NCA_CR_FDH, parameters.getCrEffectSizes());
  }

  private void addCeilingTables(ReportModel model) {
    // The effect size section is the one expanded here; the other sections keep their default
    // state.
    ReportSection.section(model, ReportType.FINAL, Translation.Nca_ceiling_line_effect_size).addItem(parameters.getEffectSizes()).expand();

    ReportSection.section(model, ReportType.FINAL, Translation.Nca_ceiling_lines)
      .addItem(parameters.getCeSummary())
      .addItem(parameters.getCrSummary());

    ReportSection.section(model, ReportType.FINAL, Translation.Nca_corner_tables)
      .setItems(parameters.getPeerPointMatrices());

    final ReportSection ceBottleneckTables = ReportSection.section(model, ReportType.FINAL, Translation.Nca_CE_FDH_bottlenecktables);
    // Only the values table is checked; when it is present, the counts and percentiles tables are
    // added with it without their own checks.
    if (parameters.getCeBottleneckValues() != null) {
      // The style is set on the values table before it is added to the section.
      parameters.getCeBottleneckValues().withStyle(new Canvas());
      ceBottleneckTables.addItem(parameters.getCeBottleneckValues());
      ceBottleneckTables.addItem(parameters.getCeBottleneckCounts());
      ceBottleneckTables.addItem(parameters.getCeBottleneckPercentiles());
    } else ceBottleneckTables.addNote(Translation.Nca_CE_FDH,
      Translation.Nca_bottlenecktable_for_this_ceiling_line_not_available);

    final ReportSection crBottleneckTables = ReportSection.section(model, ReportType.FINAL, Translation.Nca_CR_FDH_bottlenecktables);
    if (parameters.getCrBottleneckValues() != null) {
      parameters.getCrBottleneckValues().withStyle(new Canvas());
      crBottleneckTables.addItem(parameters.getCrBottleneckValues());
      crBottleneckTables.addItem(parameters.getCrBottleneckCounts());
      crBottleneckTables.addItem(parameters.getCrBottleneckPercentiles());
    } else crBottleneckTables.addNote(Translation.Nca_CR_FDH,
      Translation.Nca_bottlenecktable_for_this_ceiling_line_not_available);

    // Empty when the result has no condition outcome results, because ceilingLineCharts then
    // returns no charts.
    final ReportSection chartsTable = ReportSection.section(model, ReportType.FINAL, Translation.Nca_charts);
    for (final ChartBuilder chart : ceilingLineCharts())
      chartsTable.addChart(chart);
  }

  private void addRegressionData(ReportModel model) {

    ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_data)
      .addItem(data.getDataTable());

    ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.MultipleRegressionAlgorithm_Descriptives)
      .addItem(ReportHelper.describeColumns(data.getDataTable(), context));
  }

  /**
   * One chart per condition: its cases (condition against outcome) with the CE-FDH ceiling, the
   * step line through the peers, and the CR-FDH ceiling, the straight line, where there is one.
   */
  private List<ChartBuilder> ceilingLineCharts() {
    List<ChartBuilder> charts = new ArrayList<>();
    // Null gives an empty list rather than failing in the loop.
    if (parameters.getConditionOutcomeResults() == null)
      return charts;
    for (FimixResults condition : parameters.getConditionOutcomeResults()) {
      double[] x = condition.getConditionValues();
      double[] y = condition.getOutcomeValues();
      DataPoint[] cases = new DataPoint[x.length];
      // Bounds start at opposite extremes, so the first case replaces all four; y must have at
      // least as many values as x.
      double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (int i = 0; i < x.length; i++) {
        cases[i] = new DataPoint(x[i], y[i]);
        minX = Math.min(minX, x[i]);
        maxX = Math.max(maxX, x[i]);
        minY = Math.min(minY, y[i]);
        maxY = Math.max(maxY, y[i]);
      }
      ChartBuilder.Builder chart = ChartBuilder.builder()
        .title(Translation.Nca_ceiling_line_chart)
        .type(ChartType.X_VS_Y)
        .xAxis(new AxisOptions(condition.getCondition().getCaption(), minX, maxX).configure(true, true))
        .yAxis(new AxisOptions(condition.getOutcome().getCaption(), minY, maxY).configure(true, true))
        .addSeries(ScatterSeries.create(Translation.Nca_observations.translation(), cases)
          .withSymbol(SymbolShape.CIRCLE, "#4d66cc", 4));
      Matrix<?, ?> peers = condition.getPeerPoints();
      // Peer rows hold x in column 0 and y in column 1. For peers (1,2),(3,4) and maxX 5 the line
      // runs (1,2),(3,2),(3,4),(5,4): flat along each level, then up at the next peer.
      if (peers != null && peers.rows() > 0) {
        List<DataPoint> steps = new ArrayList<>();
        for (int i = 0; i < peers.rows(); i++) {
          if (i > 0)
            steps.add(new DataPoint(peers.get(i, 0), peers.get(i - 1, 1)));
          steps.add(new DataPoint(peers.get(i, 0), peers.get(i, 1)));
        }
        // Carries the last peer's level flat out to the largest condition value.
        steps.add(new DataPoint(maxX, peers.get(peers.rows() - 1, 1)));
        chart.addSeries(LineSeriesStyle.create(Translation.Nca_CE_FDH.translation(), steps.toArray(DataPoint[]::new))
          .withShowSymbols(false));
      }
      Matrix<?, ?> line = condition.getCoefficients();
      if (line != null) {
        // Row 0 holds the intercept and row 1 the slope; with intercept 1, slope 0.5, minX 0 and
        // maxX 4 the line runs from (0,1) to (4,3).
        double intercept = line.get(0, 0), slope = line.get(1, 0);
        chart.addSeries(LineSeriesStyle.create(Translation.Nca_CR_FDH.translation(),
          new DataPoint(minX, intercept + slope * minX), new DataPoint(maxX, intercept + slope * maxX)).withShowSymbols(false));
      }
      // The legend names the observations and whichever ceiling lines were added.
      charts.add(chart.withLegend().build());
    }
    return charts;
  }
}
