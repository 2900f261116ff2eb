package com.solrirel.licensecheck;

import com.solrirel.licensing.ApiException;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import com.solrirel.license4.ReportSession;
import com.solrirel.api.model.SemModelType;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;

/**
 * Horizontal toolbar rendered in the main application window.
 *
 * <p>Items are laid out left to right in a single row of fixed height. The
 * brand action is added on creation; others supply further items via
 * {@link #addAction(SemModelType)} and {@link #addSpacer(int)}.</p>
 */
public final class MainToolBar extends VBox {

    // Single shared instance.
    private static MainToolBar instance = new MainToolBar();

    /** Fixed height of the toolbar (pixels). */
    private static final int TOOLBAR_HEIGHT = 100;

    /** Internal container holding the horizontally laid-out items. */
    private HBox itemsBox;

    /** Returns the singleton instance. */
    public static MainToolBar getInstance() {
        return instance;
    }

    /**
     * Private constructor.  Sets up base styling and adds the brand action.
     */
    private MainToolBar() {
        // Style and layout configuration.
        getStyleClass().add("main-toolbar");
        // The shared instance is built during class initialisation, before the fields declared
        // after it are assigned. This reads 100 only because TOOLBAR_HEIGHT is a compile-time
        // constant; a computed value would still be 0 here.
        setMinHeight(TOOLBAR_HEIGHT);
        setMaxHeight(TOOLBAR_HEIGHT);
        setPadding(new Insets(0, 10, 0, 30));

        // Every gap between items is 25 pixels, so a spacer of width 40 leaves 25 + 40 + 25 = 90
        // pixels between its neighbours.
        itemsBox = new HBox(25);
        itemsBox.setAlignment(Pos.CENTER_LEFT);
        itemsBox.setMinHeight(TOOLBAR_HEIGHT);
        itemsBox.setMaxHeight(TOOLBAR_HEIGHT);
        getChildren().add(itemsBox);

        ReportSession reportSession = ReportSession.getInstance();
        // Fires only on later state changes, not for the state current at registration.
        reportSession.stateProperty().addListener((value, oldState, newState) -> resetTheme(newState));

        // The box is still empty here, so the brand stays the leftmost item until clearItems runs.
        addBrand(reportSession.getBrandAction());
    }

    /**
     * Adds a brand action.
     *
     * @param menuSettings the brand action to add.
     */
    public void addBrand(MenuAction menuSettings) {
        itemsBox.getChildren().add(new ActionButton(menuSettings));
    }

    /**
     * Adds a button that runs a menu action.
     *
     * @param action the action to add.
     */
    public void addMenuAction(MenuAction action) {
        itemsBox.getChildren().add(new ActionButton(action));
    }

    /**
     * Adds an action.
     *
     * @param modelType the model type to add an item for.
     */
    public void addAction(SemModelType modelType) {
        itemsBox.getChildren().add(new ToolBar(modelType));
    }

    /**
     * Adds an empty spacer of given width. New items will be appended after
     * the spacer.
     *
     * @param width spacer width in pixels.
     */
    public void addSpacer(int width) {
        Pane holder = new Pane();
        holder.setMinSize(width, 1);
        itemsBox.getChildren().add(holder);
    }

    /** Removes all items, the brand action included. */
    public void clearItems() {
        // Nothing here adds the brand back.
        itemsBox.getChildren().clear();
    }

    /**
     * Clears the style classes once a non-null value is set.
     */
    private void resetTheme(ApiException window) {
        if (window != null) {
            // This also drops "main-toolbar", and nothing in this class adds it back.
            getStyleClass().clear();
        }
    }

    /**
     * Styles the toolbar for the model type of the open editor: the style class
     * "main-toolbar" and one naming the type (e.g. "main-toolbar-pls"); none for null.
     *
     * @param modelType the model type of the open editor, or null.
     */
    public void resetTheme(SemModelType modelType) {
        getStyleClass().setAll("main-toolbar");
        if (modelType != null) {
            getStyleClass().add("main-toolbar-" + modelType.name().toLowerCase());
        }
    }
}
