/*
 * Shows a popup menu of all sort orders, each with its own icon, marks the one the shared sort
 * property holds, and sets that property when an item is picked. The action's graphic follows the
 * current sort order through a binding built once in the constructor, so the shown icon changes
 * whenever the property does, whether through this menu or elsewhere.
 */
package com.solrirel.licensing.actions;

import com.solrirel.licensing.icons.Icon;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Scene;

import com.solrirel.api.model.IndicatorSortOrder2;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.MenuBuilder;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;

/**
 * Menu allowing to switch to one of the available sort orders
 */
public class SortMenu extends MenuAction {
    private Supplier<Scene> sceneSupplier;
    private ObjectProperty<IndicatorSortOrder2> sortProperty;
    private ObjectBinding<Icon> iconBinding;

    public SortMenu(Supplier<Scene> sceneSupplier, ObjectProperty<IndicatorSortOrder2> sort) {
        this.sceneSupplier = sceneSupplier;
        this.sortProperty = sort;
        // The binding recomputes whenever the property changes; it calls getIcon on the current
        // value, so the property must not hold null when the icon is read.
        iconBinding = Bindings.createObjectBinding(() -> sort.get().getIcon(), sort);
    }

    @Override
    public void execute() {
        var menu = new MenuBuilder();

        menu.setTitle(Translation.common_sort);

        for (var sort : IndicatorSortOrder2.values()) {
            // Each item shows its own sort order's icon, and the check compares by identity
            // against the property's current value.
            menu.addItem(sort.getIcon(), sort.getTranslationKey(), sort == sortProperty.get(), () -> sortProperty.set(sort));
        }

        menu.show(sceneSupplier.get());
    }

    @Override
    public ObjectExpression<Icon> getGraphicExpression() {
        return iconBinding;
    }
}
