/*
 * Shows a padded vertical box holding one label whose text is bound to the given list of
 * IndicatorDetails. When the list holds exactly one non-null entry, its lowest, highest and mean
 * values are filled into a translated template; otherwise the label is empty. Because the binding
 * depends on the list, the text is recomputed whenever the list changes.
 */
package com.solrirel.licensing.actions;

import java.text.DecimalFormat;

import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

class IndicatorDetailsPanel  extends VBox
{

    IndicatorDetailsPanel(ObservableList<IndicatorDetails> indicatorDetails)
    {
        setPadding(new Insets(20));
        // The argument order (lowest, highest, mean) must match the placeholders of the translated
        // template.
        final StringBinding description = Bindings.createStringBinding(() -> {
            // An empty list, or one with two or more entries, falls through to the empty text.
            if (indicatorDetails.size() == 1)
            {
                IndicatorDetails ds = indicatorDetails.get(0);
                if (ds != null)
                {
                    return String.format(Translation.IndicatorView_details_has_values_between_ff.translation(),
                            formatValue(ds.getLowestValue()), formatValue(ds.getHighestValue()), formatValue(ds.getMean()));
                }
            }
            return "";
        }, new Observable[]{indicatorDetails});
        getChildren().add(ControlFactory.createLabel(description));
    }

    /**
     * Uses two decimals with the default locale's symbols, e.g. 3.14159 gives "3.14" and 2 gives
     * "2.00"; null gives "-".
     */
    private String formatValue(Double value)
    {
        if (value != null)
        {
            return new DecimalFormat("0.00").format(value);
        }
        return "-";
    }
}
