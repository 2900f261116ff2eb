/*
 * Base for configuration dialogs that edit a Connection. buildContent creates a fixed-width
 * FlowPane and then calls the subclass's initFields, which places controls into it through
 * addColumn. Subclasses report input problems by setting validationMessage, and while it holds a
 * message the apply button is disabled. On apply, convertResult builds a new ChangeSet and hands
 * it to the subclass's applyTo with the stored model; any other button yields null. grid is only
 * set inside buildContent, so addColumn cannot be used before then.
 */
package com.solrirel.ui.dialog;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import atlantafx.base.theme.Styles;

import com.solrirel.integrity3.NumberFormats;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractConfigurationDialog extends BaseDialog<ToggleAction> {

    
    /**
     * Width in pixels of one column unit; addColumn multiplies it by the span, so a span of 2
     * gives 500.
     */
    final private static double COLUMN_WIDTH = 250;
    
    protected Connection model;
    
    private FlowPane grid;

    /**
     * disableCondition binds the apply button to this being non-null.
     */
    private final ObjectProperty<LocalizedMessage> validationMessage = new SimpleObjectProperty<>();
    
    public AbstractConfigurationDialog(Connection element) {
        super(Translation.ConfigurationDialog_configuration, DialogAction.cancel, DialogAction.apply);        
        this.model = element;
        
    }    
    
    protected abstract void applyTo(ChangeSet changeSet, Connection model);

    /**
     * The problem that keeps the dialog from being applied; null when there is none.
     */
    protected ObjectProperty<LocalizedMessage> validationMessage() {
        return validationMessage;
    }

    protected void addColumn(LocalizedMessage labelKey, Region control, int width) {        
        // Min and max are pinned to the same value so the FlowPane can neither stretch nor shrink
        // the control.
        control.setMinWidth(COLUMN_WIDTH * width);
        control.setMaxWidth(COLUMN_WIDTH * width);        
        grid.getChildren().add(ControlFactory.createLabeledControl(labelKey, control));
    }
    
	@Override
	protected ObservableValue<Boolean> disableCondition(DialogAction buttonType) {
	    if (buttonType == DialogAction.apply)
	        return validationMessage().isNotNull();
	    else
	        return null;
	}



        
    @Override
    protected ToggleAction convertResult(DialogAction buttonType) {
        return createModel(buttonType);
    }

    abstract protected void initFields();

    protected ToggleAction createModel(DialogAction buttonType) {
        if (buttonType == DialogAction.apply) {
            ChangeSet changes = new ChangeSet(true);
            applyTo(changes, model);
            return changes;
        }
        else
            return null;
        
    }
    
    @Override
    final protected void buildContent(VBox pane) {
        grid = new FlowPane();
        grid.setPadding(new Insets(0));
        grid.setVgap(10);
        grid.setHgap(10);
        // Two columns plus one 10 px gap: 2*250+10 = 510, so width-1 controls sit two to a row.
        grid.setMinWidth(2 * COLUMN_WIDTH + 10);
        grid.setMaxWidth(2 * COLUMN_WIDTH + 10);
        pane.getChildren().add(grid);
        
        
        // Runs after grid exists and is attached, since the subclass's addColumn calls add to
        // grid.
        initFields();

    }
    
    @Override
    final protected Dimension2D preferredSize() { 
        return null;
    }

	protected void validateNumber(TextField element, StringProperty value) {
		boolean valid = true;	
		var stringValue = StringUtils.trimToNull(value.get());
		// Blank or whitespace-only input is trimmed to null and passes; only non-blank text that
		// parseDouble returns null for fails.
		if (stringValue != null && NumberFormats.parseDouble(stringValue, null)==null) {					
			valid = false;
			validationMessage().set(Translation.common_not_a_valid_number);
		}
		// A valid or blank value only clears the danger style here; validationMessage is left as
		// it was.
		element.pseudoClassStateChanged(Styles.STATE_DANGER, !valid);
	}





}
