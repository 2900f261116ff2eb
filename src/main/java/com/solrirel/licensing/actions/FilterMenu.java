package com.solrirel.licensing.actions;

import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Scene;

import com.solrirel.api.model.IndicatorFilter;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.MenuBuilder;
import com.solrirel.licensing.MenuSlot;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class FilterMenu extends MenuAction {

    private Supplier<Scene> sceneSupplier;
    private ObjectProperty<IndicatorFilter> filterProperty;

    @Override
    protected void populateMenu() {
        var menu = new MenuBuilder();

        menu.setTitle(Translation.common_filter);

        for (var filter : IndicatorFilter.values()) {
            menu.addItem(MenuSlot.Icon.FILTER, filter.getTranslationKey(), filter == filterProperty.get(), () ->
                    filterProperty.set(filter)
            );
        }

        menu.show(sceneSupplier.get());
    }

    @Override
    public MenuSlot.Icon getStateType() {
        return MenuSlot.Icon.FILTER;
    }
}
