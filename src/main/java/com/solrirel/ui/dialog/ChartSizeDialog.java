/*
 * Shows a dialog that collects the chart width and height, the background color and whether the
 * chart goes to a file or the clipboard. The values start from the local preferences. Each control
 * is bound to one of the four properties, so edits land in them directly. When the dialog closes,
 * buildResult packs the properties into a ChartColorStyle.
 */
package com.solrirel.ui.dialog;

import com.solrirel.api.preferences.ExportTarget;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ChartSizeDialog extends BaseDialog<ChartColorStyle> {
    /**
     * Width and height are edited through the two spinners built in buildContent, which write
     * straight into these properties.
     */
    private IntegerProperty chartWidth = new SimpleIntegerProperty();
    private IntegerProperty chartHeight = new SimpleIntegerProperty();
    private StringProperty chartBackgroundColor = new SimpleStringProperty();
    private ObjectProperty<ExportTarget> saveTarget = new SimpleObjectProperty<>();

    public ChartSizeDialog(LicensePreferences localPreferences) {
        super(Translation.ChartSizeDialog_setup_chart_size, DialogAction.cancel, DialogAction.exportData);

        chartWidth.set(localPreferences.getChartWidth());
        chartHeight.set(localPreferences.getChartHeight());
        chartBackgroundColor.set(localPreferences.getChartBackgroundColor());
        // The stored preference is a boolean: true becomes FILE and false becomes CLIPBOARD.
        // buildResult turns it back into a boolean with the test saveTarget == FILE.
        saveTarget.set(localPreferences.getChartSaveToFile() ? ExportTarget.FILE : ExportTarget.CLIPBOARD);
    }

    /**
     * Only exportData yields a style. Cancel, or any other action, returns null, so callers must
     * treat null as nothing to export.
     */
    protected ChartColorStyle buildResult(DialogAction button) {
        if (button == DialogAction.exportData) {
            return new ChartColorStyle(chartWidth.get(), chartHeight.get(), chartBackgroundColor.get(), saveTarget.get() == ExportTarget.FILE);
        } else {
            return null;
        }
    }

    @Override
    protected void buildContent(VBox pane) {
        pane.getChildren().add(ControlFactory.createLabel(Translation.ChartSizeDialog_please_specify_the_size_of_the_copied_chart, CellTag.BOLD));

        // Lays out the width spinner, an "x" label and the height spinner in one row, 10 pixels
        // apart, so the size reads as width x height.
        HBox sizing = new HBox(10d, ControlFactory.createSpinner(10, 2000, 50, chartWidth), new Label("x"), ControlFactory.createSpinner(10, 2000, 50, chartHeight));
        sizing.setAlignment(Pos.CENTER_LEFT);
        pane.getChildren().add(sizing);

        pane.getChildren().add(new VBox(5, ControlFactory.createLabel(Translation.ChartSizeDialog_background_color, CellTag.BOLD), ControlFactory.createColorPicker(chartBackgroundColor)));

        pane.getChildren().add(ControlFactory.createLabel(Translation.common_target, CellTag.BOLD));
        // Offers one radio button for every ExportTarget value, labelled by its description, and
        // keeps the selection in saveTarget.
        pane.getChildren().add(ControlFactory.createRadioButtons(ExportTarget.values(), saveTarget, true, ExportTarget::getDescription));
    }

    @Override
    protected ChartColorStyle convertResult(DialogAction button) {
        return buildResult(button);
    }
}
