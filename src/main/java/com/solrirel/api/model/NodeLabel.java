/*
 * A mutable Lombok data bean; every style field is a boxed type, so null stands for a style value
 * that was never stored.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;

import lombok.Data;

/**
 * The stored label of a node or connection: its offset and its style.
 */
@Data
public class NodeLabel implements Settings {
	private Point offset;
	private String backgroundColor;
	private String borderColor;
	private String textColor;
	private Integer borderWidth;
	private Integer fontSize;
	private Boolean fontBold;
	private Boolean fontItalic;
	private Boolean fontUnderlined;
}
