package com.solrirel.integrity3;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.control.SplitPane;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.license4.PreferenceAccessor;
import com.solrirel.crypto.LicenseManager2;

/**
 * Saves the first divider as an absolute width: stored = position × pane width, and restored as
 * stored ÷ width. For example, 300 stored in a 1200-wide pane gives position 0.25.
 */
public abstract class PreferenceSplitPane extends SplitPane {
	private PreferenceAccessor settings = LicenseManager2.getInstance();
	
	public PreferenceSplitPane(Function<LicensePreferences,Double> getter,
			BiConsumer<LicensePreferences,Double> setter) {
		widthProperty().addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> {
			
			// Recomputed on every resize so the first pane keeps its stored width rather than its
			// fraction. The getter must not return null.
			this.setDividerPosition(0, getter.apply(settings.getPreferences()) / (this.getWidth()) );
			
		});
		this.getItems().addListener(new ListChangeListener<Object>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends Object> change) {
				Double d = getter.apply(settings.getPreferences()); 
				// A SplitPane has one divider fewer than its items, so changing the items can
				// replace the divider that the saved width applies to.
				// Before layout the width is still zero; the width listener applies the position then.
				if (PreferenceSplitPane.this.getWidth() > 0) {
					PreferenceSplitPane.this.setDividerPosition(0, d / (PreferenceSplitPane.this.getWidth()) );
				}
			}
			
		});
		this.getDividers().addListener( new ListChangeListener<Divider>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends Divider> change) {
				
				// Only a single divider, meaning two items, is tracked. Setting the position here
				// also fires this listener, which saves it back.
				if (change.getList().size()==1) {
					change.getList().get(0).positionProperty().addListener((t, oldValue, newValue) -> {
						
						settings.applyPreferences(item -> setter.accept(item, newValue.doubleValue() * PreferenceSplitPane.this.getWidth()) );
						
					});
				}
				
			}
		} );
	}
}
