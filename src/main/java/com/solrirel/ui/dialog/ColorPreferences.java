package com.solrirel.ui.dialog;

import com.solrirel.api.preferences.ImageFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ColorPreferences {

	private ImageFormat format;
	private boolean hideComments;
	private boolean saveToFile;
	private boolean overrideBackgroundColor;
	private String backgroundColor;
}
