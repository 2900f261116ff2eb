/*
 * A right-aligned row with a reset button, a percentage label and a slider that drives the zoom
 * level of a ZoomableNode. The slider is bound both ways to the node's zoomLevelProperty, and each
 * slider change refreshes the label and, when a ComparePreferences key is given, stores the level
 * in preferences. A stored level is loaded and pushed to both slider and node before the binding
 * is made.
 */
package com.solrirel.licensing;

import com.solrirel.api.preferences.LicensePreferences.ComparePreferences;
import com.solrirel.app.diagram.view.ZoomableNode;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

public class ZoomControl extends HBox {
    /**
     * Zoom factors where 1.0 means 100%, so the slider spans 20% to 400%.
     */
    private static final double MIN_ZOOM = 0.2;
    private static final double MAX_ZOOM = 4.0;
    private static final double TICK_UNIT = 0.1;
    private StringProperty percentText = new SimpleStringProperty();

    public ZoomControl(Node parent, ComparePreferences cp) {
        setSpacing(10);
        setAlignment(Pos.CENTER_RIGHT);

        Slider slider = new Slider();
        slider.setMinWidth(100);
        slider.setMaxWidth(100);
        slider.setMin(MIN_ZOOM);
        slider.setMax(MAX_ZOOM);
        slider.setMajorTickUnit(TICK_UNIT);
        slider.setSnapToTicks(true);
        slider.setShowTickLabels(false);
        slider.setShowTickMarks(false);

        Button resetButton = ControlFactory.createButton(Translation.common_reset, e -> {
            slider.setValue(1);
        });
        // Reset stays disabled while the value is exactly 1, the level that the button restores.
        resetButton.disableProperty().bind(slider.valueProperty().isEqualTo(1));

        getChildren().add(resetButton);
        getChildren().add(ControlFactory.createLabel(percentText));
        getChildren().add(slider);

        slider.valueProperty().addListener((c, a, b) -> {
            // The cast to int truncates, so 0.333 is shown as "33%" and 1.25 as "125%".
            percentText.set(String.format("%s%%", (int) (100 * b.doubleValue())));

            // Without a ComparePreferences key, zoom changes are not persisted.
            if (cp != null) {
                LicenseManager2.getInstance().applyPreferences(p -> {
                    p.setZoomLevel(cp, b.doubleValue());
                });
            }
        });

        if (cp != null) {
            double prefZoomLevel = LicenseManager2.getInstance().getPreferences().getZoomLevel(cp);
            // stored values outside the slider range fall back to 100%
            if (prefZoomLevel < MIN_ZOOM || prefZoomLevel > MAX_ZOOM) {
                prefZoomLevel = 1;
            }
            // The node also gets the stored value because bindBidirectional copies the node's
            // value into the slider; otherwise the node's current level would replace the stored
            // one.
            slider.setValue(prefZoomLevel);
            ((ZoomableNode) parent).zoomLevelProperty().setValue(prefZoomLevel);
        }

        // parent must implement ZoomableNode, or this cast throws ClassCastException.
        slider.valueProperty().bindBidirectional(((ZoomableNode) parent).zoomLevelProperty());
    }
}
