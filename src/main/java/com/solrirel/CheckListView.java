/*
 * Shows a list of values as checkbox rows and keeps an observable set of the values whose boxes
 * are ticked. The constructor wraps each value in a SelectableItem and listens to its selected
 * property, adding or removing the value from the set. It also binds each cell's checkbox to that
 * same property, so clicks and calls to select, selectAll or deselectAll all update the set
 * through that one listener.
 */
package com.solrirel;

import java.util.HashSet;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.util.Callback;

public class CheckListView<T> extends ListView<SelectableItem<T>> {

	private ObservableSet<T> selectedItems = FXCollections.observableSet(new HashSet<>());

	public CheckListView(List<T> items) {
		getStyleClass().addAll("dense", "striped");
		for (int i = 0; i < items.size(); i++) {
			SelectableItem<T> p = new SelectableItem<>(items.get(i), false);
			p.selectedProperty().addListener((ChangeListener<Boolean>) (observable,oldValue,newValue)->{
				// The contains checks make add and remove run only when the set would actually
				// change.
				if(newValue && !selectedItems.contains(p.getValue())) {
					selectedItems.add(p.getValue());					
				} else if(!newValue && selectedItems.contains(p.getValue())) {
					selectedItems.remove(p.getValue());
				}
			});
			getItems().add(p);
		}

		setCellFactory(CheckBoxListCell.forListView(new Callback<SelectableItem<T>, ObservableValue<Boolean>>() {
			public ObservableValue<Boolean> getSelectedProperty(SelectableItem<T> item) {
				return item.selectedProperty();
			}

			@Override
			public ObservableValue<Boolean> call(SelectableItem<T> item) {
				return getSelectedProperty(item);
			}
		}));
	}

	public ObservableSet<T> getSelectedItems() {
		return selectedItems;
	}

	public void select(T item) {
		for (SelectableItem<T> i : getItems()) {
			// Matches each item that is the same object as the argument or equal to it, so every
			// equal entry is ticked; a value with no match changes nothing.
			if(i.getValue()==item || i.getValue().equals(item)) {
				i.setSelected(true);
			}
		}
	}
	
	public void selectAll() {
		getItems().forEach(i -> i.setSelected(true));
	}

	public void deselectAll() {
		getItems().forEach(i -> i.setSelected(false));
	}
	
}
