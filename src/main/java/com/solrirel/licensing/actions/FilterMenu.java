/*
 * Opens a titled popup menu listing every indicator filter, marks the one the shared filter
 * property currently holds, and writes the picked value back into that property. The menu is shown
 * on whatever scene the supplier returns at the moment execute runs. The selected mark compares by
 * identity, which holds because each enum constant exists once.
 */
package com.solrirel.licensing.actions;

import com.solrirel.licensing.icons.Icon;
import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Scene;

import com.solrirel.api.model.IndicatorFilter;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.MenuBuilder;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class FilterMenu extends MenuAction {

    private Supplier<Scene> sceneSupplier;
    private ObjectProperty<IndicatorFilter> filterProperty;

    @Override
    public void execute() {
        var menu = new MenuBuilder();

        menu.setTitle(Translation.common_filter);

        for (var filter : IndicatorFilter.values()) {
            menu.addItem(Icon.FILTER, filter.getTranslationKey(), filter == filterProperty.get(), () ->
                    filterProperty.set(filter)
            );
        }

        menu.show(sceneSupplier.get());
    }

    @Override
    public Icon getIcon() {
        return Icon.FILTER;
    }
}
