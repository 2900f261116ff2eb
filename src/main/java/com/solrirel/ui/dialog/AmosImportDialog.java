package com.solrirel.ui.dialog;

import static com.solrirel.ui.dialog.ControlFactory.createCheckBox;
import static com.solrirel.ui.dialog.ControlFactory.createLabel;
import static com.solrirel.ui.dialog.ControlFactory.createLabel;

import java.io.File;
import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Dimension2D;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;

import com.solrirel.api.model.SemModelType;
import com.solrirel.licensecheck2.AmosReader;
import com.solrirel.licensecheck2.ParserResult;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.CellTag;
import com.solrirel.util.base.files.FileNames;
import com.solrirel.integrity.verify.Workspace;

public class AmosImportDialog extends BaseDialog {
	
	private static final double REGION_WIDTH = 400.0;
	
	private File file;
	private BooleanProperty hasImportData = new SimpleBooleanProperty();
	private ParserResult importedData;
	private ImportPreview mappingPane;
	private Workspace project;

	public AmosImportDialog(Workspace project, File file) {
		super(Translation.AmosImportDialog_import_amos_file, DialogAction.cancel, DialogAction.apply);
		this.project = project;
		this.file = file;
		this.importedData = loadAmosFile(file);
	}
	
	protected VBox wrapWithHeader(LocalizedMessage caption, Region region) {
		region.setMinWidth(REGION_WIDTH);
		region.setMaxWidth(REGION_WIDTH);
		HBox hb = new HBox(5.0);
		hb.getChildren().add(createLabel(caption, CellTag.BOLD));
		return new VBox(3.0, hb, region);
	}

	@Override
	protected ObservableValue<Boolean> disableCondition(DialogAction b) {
		if (b == DialogAction.apply)
			return BooleanBinding.booleanExpression(mappingPane.validProperty()).not();
		return null;
	}

	protected AmosImportResult createResult(DialogAction b) {
		if (b == DialogAction.apply)
			return new AmosImportResult(mappingPane.getWorkspace(), mappingPane.getFileName(), importedData,
				hasImportData.get() ? importedData.getDataFile() : null);
		return null;
	}

	@Override
	protected void buildContent(VBox pane) {
		pane.setSpacing(15.0);
		mappingPane = new ImportPreview(project, 
				FileNames.createDefaultName(project, file.getName(), SemModelType.CBSEM.getFileExtension()), 
				SemModelType.CBSEM.getFileExtension());
		pane.getChildren().add(mappingPane);
		
		Label l = createLabel(Translation.AmosImportDialog_info_msg);
		l.setWrapText(true);
		l.prefWidthProperty().bind(pane.widthProperty());
		pane.getChildren().add(l);
		
		if (importedData == null || importedData.getDataFile() == null || !importedData.getDataFile().exists())
			return;
		hasImportData.set(true);
		pane.getChildren().add(wrapWithHeader(Translation.AmosImportDialog_import_data, 
				createCheckBox(hasImportData, Translation.AmosImportDialog_yes_import_data.withParameters(importedData.getDataFile().getName()))));
	}
	
	@Override
	protected Dimension2D preferredSize() {
		return new Dimension2D(500.0, 300.0);
	}
	
	private ParserResult loadAmosFile(File input) {
        try {
        	return new AmosReader().read(input);
		} catch (Exception e) {
			String fileContent = "-no file-";
			if (input != null)
				try {
					fileContent = FileUtils.readFileToString(input, "Unicode");
				} catch (IOException e1) {
					fileContent = "- " + e1.getMessage() + "-";
				}
			ErrorReporter.report(e, fileContent);
			return null;
		}
	}

	@Override
	protected Object convertResult(DialogAction b) {
		return createResult(b);
	}
}
