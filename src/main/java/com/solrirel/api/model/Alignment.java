package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.icons.MenuIcon;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor public enum Alignment implements Settings {
 TOP(Translation.main_menu_edit_align_selected_elements_top, MenuIcon.ALIGN_TOP),
 LEFT(Translation.main_menu_edit_align_selected_elements_left, MenuIcon.ALIGN_LEFT),
 RIGHT(Translation.main_menu_edit_align_selected_elements_right, MenuIcon.ALIGN_RIGHT),
 BOTTOM(Translation.main_menu_edit_align_selected_elements_bottom, MenuIcon.ALIGN_BOTTOM);
 
 @Getter
 private final LocalizedMessage translationKey;
 @Getter
 private final MenuIcon icon;
 
}
