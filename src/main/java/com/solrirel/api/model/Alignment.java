/*
 * Defines the four edge alignments offered for selected elements. Each constant carries the
 * localized menu label and the icon for its menu entry, and Lombok generates the constructor that
 * takes both and a getter for each.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor public enum Alignment implements Settings {
 TOP(Translation.main_menu_edit_align_selected_elements_top, Icon.ALIGN_TOP),
 LEFT(Translation.main_menu_edit_align_selected_elements_left, Icon.ALIGN_LEFT),
 RIGHT(Translation.main_menu_edit_align_selected_elements_right, Icon.ALIGN_RIGHT),
 BOTTOM(Translation.main_menu_edit_align_selected_elements_bottom, Icon.ALIGN_BOTTOM);
 
 @Getter
 private final LocalizedMessage translationKey;
 @Getter
 private final Icon icon;
 
}
