/*
 * Edits the settings used to export a graph as an image, and returns them when the export button
 * is chosen. The constructor copies the stored preference values into JavaFX properties,
 * buildContent binds controls to those same properties, and convertResult, via createSettings,
 * reads them back into a new ColorPreferences. The preferences object passed in is only read here,
 * so edits reach the caller only through the returned result.
 */
package com.solrirel.ui.dialog;

import com.solrirel.api.preferences.ExportTarget;
import com.solrirel.api.preferences.ImageFormat;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.VBox;

public class CopyGraphSettingsDialog extends BaseDialog {

  /**
   * Each property below is shared by the constructor, which fills it, the controls from
   * buildContent, which edit it, and createSettings, which reads it.
   */
  private ObjectProperty<ImageFormat> exportFormatProperty = new SimpleObjectProperty<>();
  private BooleanProperty hideCommentsProperty = new SimpleBooleanProperty();
  /**
   * The stored preference is a boolean, so this enum gives the target combo box something to show
   * and is mapped back to a boolean in createSettings.
   */
  private ObjectProperty<ExportTarget> saveDestinationProperty = new SimpleObjectProperty<ExportTarget>();
  private BooleanProperty overrideBackgroundProperty = new SimpleBooleanProperty();
  private StringProperty backgroundColorProperty = new SimpleStringProperty();

  public CopyGraphSettingsDialog(LicensePreferences object) {
    super(Translation.CopyGraphDialog_copy_graph, DialogAction.cancel, DialogAction.exportData);
    exportFormatProperty.set(object.getGraphicExportFormat());
    hideCommentsProperty.set(object.getGraphExportHideComments());
    // true becomes ExportTarget.FILE and false becomes ExportTarget.CLIPBOARD.
    saveDestinationProperty.set(object.getGraphExportSaveToFile() ? ExportTarget.FILE : ExportTarget.CLIPBOARD);
    overrideBackgroundProperty.set(object.getOverrideGraphExportBackgroundColor());
    backgroundColorProperty.set(object.getGraphExportBackgroundColor());
  }

  /**
   * Returns null for every button except exportData, so cancelling yields no settings; for
   * exportData, FILE is turned back into true and any other target into false.
   */
  protected ColorPreferences createSettings(DialogAction button) {
    if (button == DialogAction.exportData) {
      return new ColorPreferences(exportFormatProperty.get(), hideCommentsProperty.get(), saveDestinationProperty.get() == ExportTarget.FILE, overrideBackgroundProperty.get(),
          backgroundColorProperty.get());
    }
    return null;

  }

  @Override
  protected void buildContent(VBox parent) {
    parent.getChildren().add(ControlFactory.createLabel(Translation.CopyGraphDialog_export_format, CellTag.BOLD));
    parent.getChildren().add(ControlFactory.createComboBox(ImageFormat.values(), exportFormatProperty, true, ImageFormat::getDescription));
    parent.getChildren().add(ControlFactory.createCheckBox(hideCommentsProperty, Translation.CopyGraphDialog_hide_comments));
    parent.getChildren().add(ControlFactory.createLabel(Translation.ChartSizeDialog_background_color, CellTag.BOLD));
    parent.getChildren().add(ControlFactory.createCheckBox(overrideBackgroundProperty, Translation.CopyGraphDialog_override_background));
    ColorPicker colorPicker = ControlFactory.createColorPicker(backgroundColorProperty);
    // The colour picker can only be used while the override box is ticked, because the binding
    // disables it whenever overrideBackgroundProperty is false. Its value is still kept and
    // returned either way.
    colorPicker.disableProperty().bind(overrideBackgroundProperty.not());
    parent.getChildren().add(colorPicker);
    parent.getChildren().add(ControlFactory.createLabel(Translation.common_target, CellTag.BOLD));
    parent.getChildren().add(ControlFactory.createComboBox(ExportTarget.values(), saveDestinationProperty, true, ExportTarget::getDescription));
  }

  /**
   * Delegates to createSettings, so the dialog result is either a ColorPreferences or null.
   */
  @Override
  protected Object convertResult(DialogAction button) {
    return createSettings(button);
  }
}
