/*
 * Menu action that exports a chart as an image, guarded by a license feature check. execute checks
 * and consumes the EXCHA feature, asks for size, background and target through ChartSizeDialog,
 * and stores those values in the license preferences. It then calls either copyChartToClipboard or
 * saveChartToFile. Both render the chartBuilder given at construction through ChartImageRenderer,
 * as an Image or as PNG bytes.
 */
package com.solrirel.integrity;

import com.solrirel.SolriRelApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.ui.dialog.ChartSizeDialog;
import com.solrirel.ui.dialog.LockedFeatureDialog;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.ChartImageRenderer;

import lombok.AllArgsConstructor;

/**
 * Exports the chart either to the system clipboard or to a PNG file.
 */
@AllArgsConstructor
class ChartExportAction extends MenuAction {
    /**
     * The chart to export
     */
    private ChartBuilder chartBuilder;

    @Override
    public void execute() {

        // When EXCHA is not allowed, this shows the locked-feature dialog and returns before
        // anything is consumed or rendered.
        if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.EXCHA)) {
            new LockedFeatureDialog().show();
            return;
        }
        // The feature is consumed before the size dialog opens, so it is consumed even when the
        // dialog yields no settings and no export runs.
        RandomServiceProvider.pickRandom().consume(LicenseFeature.EXCHA);
        LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
        // The body runs only when show() yields settings; with no value, nothing is saved or
        // exported.
        new ChartSizeDialog(preferences).show().ifPresent(settings -> {
            // Save settings
            LicenseManager2.getInstance().applyPreferences(prefs -> {
                // All four chosen values are written back before the export starts, so they
                // persist even if the export fails.
                prefs.setChartWidth(settings.getWidth());
                prefs.setChartHeight(settings.getHeight());
                prefs.setChartBackgroundColor(settings.getBackgroundColor());
                prefs.setChartSaveToFile(settings.isSaveToFile());
            });

            if (settings.isSaveToFile()) {
                saveChartToFile(settings.getWidth(), settings.getHeight(), settings.getBackgroundColor());
            } else {
                copyChartToClipboard(settings.getWidth(), settings.getHeight(), settings.getBackgroundColor());
            }
        });
    }

    /**
     * Renders an Image at the given size and background, places it in new ClipboardContent that
     * replaces the system clipboard's content, then notifies the user.
     */
    private void copyChartToClipboard(int width, int height, String backgroundColor) {
        ClipboardContent content = new ClipboardContent();
        Image image = ChartImageRenderer.renderImage(this.chartBuilder, width, height, backgroundColor);
        content.putImage(image);
        Clipboard.getSystemClipboard().setContent(content);
        Dialogs.notifyClipboard();
    }

    private void saveChartToFile(int width, int height, String backgroundColor) {
        // The chart's translated title is passed to the save dialog; a null file skips everything
        // below.
        File file = InfoProvider.saveAsPng(this.chartBuilder.getTitle().translation());
        if (file != null) {
            // Only names without any dot get the suffix: "chart" becomes "chart.png", while
            // "chart.jpg" or "my.chart" stay as chosen.
            if (!file.getName().contains(".")) {
                // add .png extension
                file = new File(file.getAbsolutePath() + ".png");
            }

            try {
                // Generate PNG data
                byte[] bytes = ChartImageRenderer.renderPng(this.chartBuilder, width, height, backgroundColor);

                // Save to file
                Files.write(file.toPath(), bytes);
            } catch (IOException ex) {
                // The exception is reported first, then an error dialog is shown.
                ErrorReporter.report(ex);
                Dialogs.showError(Translation.ExportImageToClipboardHandler_image_export_not_successful,
                        Translation.ExportImageToClipboardHandler_unfortunately_the_export_did_not_ff);
            } finally {
                // This runs in finally, so the file's URI is passed to the browser opener whether
                // or not the write succeeded.
                SolriRelApplication.openUrlInExternalBrowser(file.toURI().toString());
            }
        }
    }

    /**
     * Supplies the message key used as this action's label.
     */
    @Override
    public LocalizedMessage getTranslationKey() {
        return Translation.ReportEditor_export_chart;
    }
}
