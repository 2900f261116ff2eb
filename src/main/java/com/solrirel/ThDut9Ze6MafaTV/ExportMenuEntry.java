/*
 * Exports the report result currently shown, in the format given at construction. execute checks
 * the result, the format's licence feature and the target file, in that order. It then runs an
 * export task: HtmlExportTask for HTML, otherwise a task that renders every model document to
 * image bytes and writes them with the reports into a workbook. The task's result decides between
 * the file notice and the problem notice.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.concurrent.Task;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.booking.model2.HtmlExportTask;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license.ui2.ExcelReportWriter;
import com.solrirel.license4.ReportSession;
import com.solrirel.license8.ExportFormat;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.licensing.actions.ModelRenderer;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.LockedFeatureDialog;

/**
 * Report menu: writes the result shown in the report viewer into a file of the format (Excel
 * workbook or HTML page), when the licence has the format's feature.
 */
public class ExportMenuEntry extends MenuAction {

	private final ExportFormat format;

	public ExportMenuEntry(ExportFormat format) {
		this.format = format;
	}

	@Override
	public BooleanExpression disabledProperty() {
		return ReportSession.getInstance().shownResultProperty().isNull();
	}

	@Override
	public void execute() {
		ResultViewModel result = ReportSession.getInstance().getShownResult();
		// Checked again because execute can be called without going through the disabled binding,
		// for example from a key.
		if (result == null) {
			return;
		}
		if (!RandomServiceProvider.pickRandom().isAllowed(format.toReportType())) {
			new LockedFeatureDialog().show();
			return;
		}
		File file = InfoProvider.saveReportFile(result.getModelFileName(), format.getFileExtension(), format);
		if (file == null) {
			return;
		}
		// Consumed only once a file is chosen, so cancelling the save dialog uses nothing up.
		RandomServiceProvider.pickRandom().consume(format.toReportType());
		Task<File> task = format == ExportFormat.HTML ? new HtmlExportTask(result, file) : new Task<File>() {
			@Override
			protected File call() throws Exception {
				updateTitle(Translation.Progress_excel_export.translation());
				List<byte[]> images = new ArrayList<>();
				for (ModelDocument document : result.getDocuments()) {
					// One image per document, in the order getDocuments gives, handed to the
					// writer alongside the reports.
					images.add(ModelRenderer.render(document, false));
				}
				ExcelReportWriter.write(file, result.getReports(), images);
				return file;
			}
		};
		Dialogs.runTask(task, written -> {
			// A non-null result is reported as a written file, null as a problem.
			if (written != null) {
				Dialogs.notifyFile();
			} else {
				Dialogs.notifyActionProblem();
			}
		});
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return format.getDescription();
	}

	@Override
	public Icon getIcon() {
		return format.getIcon();
	}
}
