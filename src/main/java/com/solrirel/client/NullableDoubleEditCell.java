package com.solrirel.client;

import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

import lombok.AllArgsConstructor;

@AllArgsConstructor
final class NullableDoubleEditCell extends TableCell<ScaleGroup.ScaleEntry, ObjectProperty<Double>> 
{
	private ObservableList<ScaleGroup.ScaleEntry> rows;
    @Override
    protected void updateItem(ObjectProperty<Double> value, boolean empty) 
    {
        refreshCell(value, empty);
    }

    protected void refreshCell(ObjectProperty<Double> value, boolean empty) 
    {
        super.updateItem(value, empty);

        if (value != null) 
        {
            ScaleGroup.ScaleEntry item = getTableRow().getItem();
            TextField field = ControlFactory.createNullableField(item.meanProperty(), -Double.MAX_VALUE, Double.MAX_VALUE);
            field.setAlignment(Pos.CENTER_RIGHT);
            field.disableProperty().bind(item.selectedProperty().not());
            BooleanBinding disabled = Bindings.createBooleanBinding(() -> 
            															rows.contains(item) ? false : true, rows);
            CellEditor editor = new CellEditor(field, disabled);
            setGraphic(editor);
        } 
        else 
        {
            setGraphic(null);
        }
    }
}
