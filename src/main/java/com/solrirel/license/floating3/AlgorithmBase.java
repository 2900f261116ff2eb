package com.solrirel.license.floating3;

import com.solrirel.licensing.icons.Icon;
import java.util.function.Consumer;

import javafx.scene.layout.GridPane;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.calculation.task.AlgorithmDialog;
import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

/**
 * All algorithm panels in the model builder should conform to this interface
 */
public interface AlgorithmBase<E extends AbstractSettings> {
    /**
     * Applies the given settings to this panel
     *
     * @param values all model and algorithm parameters
     */
    void setValues(ModelFileSettings values);

    /**
     * Reacts to a change of the current model
     *
     * @param modelInfo current model attributes
     */
    void handleChange(ModelInfo modelInfo);

    /**
     * Builds the panel's controls into the given grid
     *
     * @param grid    the Grid that holds all the items shown in the panel
     * @param parent  receives the display items of the panel
     */

    void buildPanel(GridPane grid, Consumer<DisplayNamed> parent);

    /**
     * Check whether there are errors in current panel
     *
     * @return true if the panel has no errors
     */
    boolean isValid();

    /**
     * Binds this panel to the given algorithm dialog
     */
    void bindModel(AlgorithmDialog algorithmDialog);

    /**
     * Get the panel's slot
     *
     * @return the slot of this panel
     */
    Icon getPanelNode();

    /**
     * Refreshes the values of this panel
     */
    void refresh();

    /**
     * Disposes this panel
     */
    void dispose();

    /**
     * Get the panel's name
     */
    String getName();
}
