package com.solrirel.client;

import static com.solrirel.licensing9.Translation.ImportDataFileDialog_observed_min;

import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

final class DoubleEditCell extends TableCell<ZentitleProvider, DoubleProperty> 
{
    @Override
    protected void updateItem(DoubleProperty value, boolean empty) 
    {
        refreshCell(value, empty);
    }

    protected void refreshCell(DoubleProperty value, boolean empty) 
    {
        super.updateItem(value, empty);

        if (value != null) 
        {
            ZentitleProvider item = getTableRow().getItem();
            TextField field = ControlFactory.createField(item.minValueProperty(), 4, new SimpleDoubleProperty(Double.NEGATIVE_INFINITY), item.dataMinProperty(), item.dataMinProperty());
            field.setAlignment(Pos.CENTER_RIGHT);
            ControlFactory.attachLabel(field, item.dataMinProperty().asString(ImportDataFileDialog_observed_min.translation()+ ": %s"));
            field.disableProperty().bind(item.selectedProperty().not());
            CellEditor editor = new CellEditor(field, null);
            setGraphic(editor);
            
            setAlignment(Pos.CENTER_RIGHT);
        } 
        else 
        {
            setGraphic(null);
        }
    }
}
