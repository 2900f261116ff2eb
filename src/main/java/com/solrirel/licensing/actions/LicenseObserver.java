/*
 * Optional hooks for initialization, disposal, busy state, validity, shortcut binding and toolbar
 * visibility; implementers override only the ones they need, and every default does nothing or
 * returns false.
 */
package com.solrirel.licensing.actions;

import com.solrirel.license4.ShortcutRegistry;
import com.solrirel.licensing.ToolbarItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Callbacks with default no-op implementations.
 */
public interface LicenseObserver
{

    default void onInitialize()
    {
    }
    default BooleanProperty validProperty()
    {
        // Each call returns a new property that starts false, so a binding to one returned
        // instance never sees a change unless this method is overridden.
        return new SimpleBooleanProperty(false);
    }
    default boolean isBusy()
    {
        return false;
    }
    default void onDispose()
    {
    }
    default void bindShortcuts(ToolbarItem item, ShortcutRegistry shortcuts)
    {
    }
    default void onHidden(ToolbarItem item)
    {
    }
    default void onShown(ToolbarItem item)
    {
    }
}
