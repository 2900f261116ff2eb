/*
 * Holds the one shared horizontal split pane that lays two result panels side by side, reading and
 * storing its divider position through the compare-editor preference accessors. showCompare
 * records the toolbar mode, builds and cross-links the panels and fills the main toolbar; toFront
 * refills the toolbar the same way, and reset empties the pane.
 */
package com.solrirel.compare.ui;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.licensing.ToolbarItem;

import javafx.geometry.Orientation;

public class CompareViewer extends com.solrirel.integrity3.PreferenceSplitPane implements com.solrirel.licensing.actions.LicenseObserver {

    /**
     * Created eagerly, and the constructor is private, so this is the only instance.
     */
    private static CompareViewer INSTANCE = new CompareViewer();

    public static CompareViewer getInstance() {
        return INSTANCE;
    }

    private com.solrirel.licensecheck.MainToolBar listeners;
    private ToolbarItem mode;

    private CompareViewer() {
        super(LicensePreferences::getDividerPositionCompareEditor, LicensePreferences::setDividerPositionCompareEditor);
        listeners = com.solrirel.licensecheck.MainToolBar.getInstance();
        this.getStyleClass().add("compareviewer");
        this.setOrientation(Orientation.HORIZONTAL);
    }

    public void showCompare(com.solrirel.license.core.ResultViewModel model1, com.solrirel.license.core.ResultViewModel model2, ToolbarItem mode) {
        this.mode = mode;
        CompareState.configure(true, true, false);
        // The first panel gets linkWithParent true, so it writes to the session's first slot and
        // leaves the sync controls to the second panel.
        ComparePanel panel1 = new ComparePanel(model1, LicensePreferences.ComparePreferences.MATRIX_IN_COMPARE_PANEL_1, true);
        ComparePanel panel2 = new ComparePanel(model2, LicensePreferences.ComparePreferences.MATRIX_IN_COMPARE_PANEL_2, false);
        // Each panel needs its peer before its report button is used.
        panel1.setOtherPanel(panel2);
        panel2.setOtherPanel(panel1);
        // addAll appends, so calling this again without reset leaves the earlier panels in the
        // pane.
        this.getItems().addAll(panel1, panel2);
        listeners.clearItems();
        // Modes other than these two add only the compare entry.
        switch (mode) {
            case PROJECT_EXPLORER:
                listeners.addBrand(new com.solrirel.ThDut9Ze6MafaTV.OpenProjectExplorerAction());
                break;
            case REPORT_VIEWER:
                listeners.addBrand(new com.solrirel.integrity.ReportViewerEntry());
                break;
        }
        listeners.addBrand(new CompareBrand(this));
    }

    public void reset() {
        this.getItems().clear();
        mode = null;
    }

    @Override
    public void toFront() {
        listeners.clearItems();
        // Relies on the mode stored by showCompare; after reset it is null, and a switch on a null
        // enum throws NullPointerException.
        switch (mode) {
            case PROJECT_EXPLORER:
                listeners.addBrand(new com.solrirel.ThDut9Ze6MafaTV.OpenProjectExplorerAction());
                break;
            case REPORT_VIEWER:
                listeners.addBrand(new com.solrirel.integrity.ReportViewerEntry());
                break;
        }
        listeners.addBrand(new CompareBrand(this));
        super.toFront();
    }

}
