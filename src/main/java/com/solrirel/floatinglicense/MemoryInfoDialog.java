package com.solrirel.floatinglicense;

import java.util.List;

import javafx.geometry.Dimension2D;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import com.solrirel.ui.dialog.BaseDialog;

import static com.solrirel.licensing9.Translation.MemoryInfoDialog_message1;
import static com.solrirel.licensing9.Translation.MemoryInfoDialog_message2;
import static com.solrirel.licensing9.Translation.MemoryInfoDialog_message3;
import static com.solrirel.licensing9.Translation.MemoryInfoDialog_title;
import static com.solrirel.integrity4.TranslationTextKt.fillPlaceholders;
import static com.solrirel.integrity4.TranslationTextKt.toActionTextFlow;
import static com.solrirel.integrity4.TranslationTextKt.toLinkTextFlow;

public class MemoryInfoDialog extends BaseDialog<Void> {
    private MemoryMonitor.MemoryStats memoryInfo;
    private VBox container;

    public MemoryInfoDialog(MemoryMonitor.MemoryStats memoryInfo) {
        super(MemoryInfoDialog_title, DialogAction.close);
        this.memoryInfo = memoryInfo;
    }

    @Override
    protected void buildContent(VBox content) {
        this.container = content;
        rebuildView();
    }

    private void rebuildView() {
        container.getChildren().clear();

        TextFlow text1 = fillPlaceholders(MemoryInfoDialog_message1,
                // memory used
                String.format("%s MB", memoryInfo.usedMemory().longValue()),
                // total memory
                String.format("%s MB", memoryInfo.totalMemory().longValue()),
                // memory usage in percent
                String.format("%s %%", memoryInfo.usagePercent().longValue()));
        container.getChildren().add(text1);

        // action link to refresh MemoryInfo
        TextFlow msg2Text = toActionTextFlow(MemoryInfoDialog_message2, this::refresh);
        container.getChildren().add(msg2Text);

        container.getChildren().add(createHistoryChart());

        // link to the memory FAQ page
        TextFlow msg3Text = toLinkTextFlow(MemoryInfoDialog_message3, "https://www.vendor.example/faq/memory");
        container.getChildren().add(msg3Text);
    }

    private void refresh() {
        memoryInfo = MemoryMonitor.getInstance().sample();
        rebuildView();
    }

    @Override
    protected Dimension2D preferredSize() {
        return new Dimension2D(500, 500);
    }

    private LineChart createHistoryChart() {
        NumberAxis xAxis = new NumberAxis();
        xAxis.setTickLabelsVisible(false);
        xAxis.setTickMarkVisible(false);
        xAxis.setMinorTickVisible(false);
        NumberAxis yAxis = new NumberAxis(0, 100, 10);
        yAxis.setTickLabelsVisible(true);
        yAxis.setMinorTickVisible(false);

        LineChart chart = new LineChart(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setCreateSymbols(false);
        chart.setLegendVisible(false);
        XYChart.Series series = new XYChart.Series();

        List<Double> history = MemoryMonitor.getInstance().history();
        for (int i = 0; i < history.size(); i++) {
            series.getData().add(new XYChart.Data<>(i, history.get(i)));
        }
        chart.getData().addAll(series);

        return chart;
    }

    @Override
    protected Void convertResult(DialogAction result) {
        return null;
    }
}
