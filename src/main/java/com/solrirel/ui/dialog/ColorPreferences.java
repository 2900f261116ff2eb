package com.solrirel.ui.dialog;

import com.solrirel.api.preferences.ImageFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ColorPreferences {

	private ImageFormat preferences;
	private boolean selected;
	private boolean visible;
	private boolean editable;
	private String backgroundColor;
}
