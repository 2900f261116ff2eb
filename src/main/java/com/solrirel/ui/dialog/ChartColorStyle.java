package com.solrirel.ui.dialog;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ChartColorStyle {

	private int width;
	private int height;
	private String backgroundColor;
	private boolean saveToFile;
}
