/*
 * Defines the four edge directions used to align indicators, each carrying a long and short
 * localized label and an icon, together with a fixed keyboard accelerator and a clockwise rotation
 * between directions.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.LicenseArgumentException;
import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.KeyAccelerator;
import javafx.scene.input.KeyCode;

public enum AlignmentPosition implements Settings
{
    TOP(Translation.main_menu_edit_align_indicators_top,Translation.common_top, Icon.ALIGN_TOP),
    LEFT(Translation.main_menu_edit_align_indicators_left, Translation.common_left, Icon.ALIGN_LEFT),
    RIGHT(Translation.main_menu_edit_align_indicators_right, Translation.common_right, Icon.ALIGN_RIGHT),
    BOTTOM(Translation.main_menu_edit_align_indicators_bottom, Translation.common_bottom, Icon.ALIGN_BOTTOM),;
    private final LocalizedMessage translationKey;
    private final Icon icon;
    /**
     * Holds the short label key given as the constructor's second argument; getShortDescription
     * resolves it to text on each call.
     */
    private LocalizedMessage shortDescription;
    private AlignmentPosition(LocalizedMessage translationKey,LocalizedMessage shorDescriptionKey,Icon icon)
    {
	this.translationKey = translationKey;
	this.shortDescription = shorDescriptionKey;
	this.icon = icon;
    }

    /**
     * Maps the directions onto a W/A/S/D layout: W for TOP, A for LEFT, D for RIGHT, S for BOTTOM;
     * the null default is not reached by any of the four constants.
     */
    public KeyAccelerator getAccellerator()
    {
    	switch (this)
    	{
	    case TOP:
	      return KeyAccelerator.of(KeyCode.W);
	    case LEFT:
	      return KeyAccelerator.of(KeyCode.A);
	    case RIGHT:
	      return KeyAccelerator.of(KeyCode.D);
	    case BOTTOM:
	      return KeyAccelerator.of(KeyCode.S);
	    default:
	      return null;
    	}
    }
    public String getShortDescription()
    {
    		return shortDescription.translation();
    }
    public String getDescription()
    {
    		return translationKey.translation();
    }

    public Icon getIcon()
    {
    		return icon;
    }

    public LocalizedMessage getTranslationKey()
    {
    	return translationKey;
    }
    /**
     * Rotates one quarter turn clockwise, TOP to RIGHT to BOTTOM to LEFT and back to TOP, so four
     * calls in a row return the starting value.
     */
    public AlignmentPosition shiftRight()
    {
    	switch (this)
    	{
	    case TOP:
		return RIGHT;
	    case LEFT:
		return TOP;
	    case RIGHT:
		return BOTTOM;
	    case BOTTOM:
		return LEFT;
	    default:
		throw new LicenseArgumentException();
    	}
    }
}
