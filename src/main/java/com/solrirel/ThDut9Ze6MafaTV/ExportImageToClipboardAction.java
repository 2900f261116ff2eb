package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.LicenseArgumentException;
import com.solrirel.SolriRelApplication;
import com.solrirel.api.preferences.ImageFormat;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.model.util.ElementDescriber;
import com.solrirel.ui.dialog.ColorPreferences;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.ui.dialog.CopyGraphSettingsDialog;
import com.solrirel.ui.dialog.LockedFeatureDialog;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing.actions.ModelRenderer;
import com.solrirel.graphics.SvgExporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.apache.commons.io.FilenameUtils;

import lombok.Generated;

public class ExportImageToClipboardAction extends MenuAction {

    private Supplier<ModelDocument> graphSupplier;

    @Override
    public BooleanExpression disabledProperty() {
        return null;
    }

    @Override
    public void execute() {
        if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.EXIMG)) {
            new LockedFeatureDialog().show();
            return;
        } else {
            RandomServiceProvider.pickRandom().consume(LicenseFeature.EXIMG);
        }

        LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
        ((Optional<?>) new CopyGraphSettingsDialog(preferences).show()).map(ColorPreferences.class::cast).ifPresent(result -> {
            LicenseManager2.getInstance().applyPreferences(prefs -> {
                prefs.setGraphicExportFormat(result.getFormat());
                prefs.setGraphExportHideComments(result.isHideComments());
                prefs.setGraphExportSaveToFile(result.isSaveToFile());
                prefs.setOverrideGraphExportBackgroundColor(result.isOverrideBackgroundColor());
                prefs.setGraphExportBackgroundColor(result.getBackgroundColor());
            });
            if (result.isSaveToFile()) {
                exportToFile(result.getFormat(), result.isHideComments(),
                        result.isOverrideBackgroundColor() ? result.getBackgroundColor() : null);
            } else {
                copyToClipboard(result.getFormat(), result.isHideComments(),
                        result.isOverrideBackgroundColor() ? result.getBackgroundColor() : null);
            }
        });
    }

    @Override
    public Icon getIcon() {
        return Icon.EXPORT_IMAGE;
    }

    @Override
    public LocalizedMessage getTranslationKey() {
        return Translation.main_menu_file_export_as_image;
    }

    private void copyToClipboard(ImageFormat format, boolean hideComments, String backgroundColor) {
        try {
            byte[] bytes = renderImageBytes(format, hideComments, backgroundColor);
            final Clipboard systemClipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();

            if (format == ImageFormat.SVG) {
                File file = File.createTempFile("image", ".svg");
                file.deleteOnExit();
                Files.write(file.toPath(), bytes);
                content.putFiles(List.of(file));
            } else {
                File file = File.createTempFile("image", ".png");
                file.deleteOnExit();
                Files.write(file.toPath(), bytes);
                content.putFiles(List.of(file));

                Image image = new Image(new ByteArrayInputStream(bytes));
                content.putImage(image);
            }

            systemClipboard.setContent(content);
            Dialogs.notifyClipboard();
        } catch (IOException e) {
            ErrorReporter.report("CLIPBOARD-EXPORT-1", e, ElementDescriber.create().forParent(graphSupplier.get()));
            Dialogs.showError(Translation.ExportImageToClipboardHandler_image_export_not_successful, Translation.ExportImageToClipboardHandler_unfortunately_the_export_did_not_ff);
        }
    }

    private void exportToFile(ImageFormat format, boolean hideComments, String backgroundColor) {
        File file;
        if (format == ImageFormat.SVG) {
            file = InfoProvider.saveAsSvg(FilenameUtils.getBaseName(graphSupplier.get().getOwner().getName()));
        } else {
            file = InfoProvider.saveAsPng(FilenameUtils.getBaseName(graphSupplier.get().getOwner().getName()));
        }

        if (file != null) {
            try {
                if (file.exists()) {
                    file.delete();
                }
                Files.write(file.toPath(), renderImageBytes(format, hideComments, backgroundColor));
                SolriRelApplication.openUrlInExternalBrowser(file.toURI().toString());
            } catch (IOException e) {
                ErrorReporter.report("CLIPBOARD-EXPORT-2", e, "CLIPBOARD-EXPORT-2", file.getAbsolutePath(), ElementDescriber.create().forParent(graphSupplier.get()));
                Dialogs.showError(Translation.ExportImageToClipboardHandler_image_export_not_successful, Translation.ExportImageToClipboardHandler_unfortunately_the_export_did_not_ff);
            }
        }
    }

    private byte[] renderImageBytes(ImageFormat format, boolean hideComments, String backgroundColor) throws IOException {
        switch (format) {
            case PNG:
                return ModelRenderer.render(graphSupplier.get(), hideComments, backgroundColor);
            case SVG:
                return SvgExporter.exportSvg(graphSupplier.get(), backgroundColor, hideComments).getBytes();
            default:
                throw new LicenseArgumentException();
        }
    }

    @Generated
    public ExportImageToClipboardAction(Supplier<ModelDocument> graphSupplier) {
        this.graphSupplier = graphSupplier;
    }
}
