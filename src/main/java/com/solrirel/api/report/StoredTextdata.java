/*
 * Settings record holding an index, two names and a text array; Lombok @Data generates its
 * accessors.
 */
package com.solrirel.api.report;

import com.solrirel.Settings;

import lombok.Data;

@Data
public class StoredTextdata implements Settings {
	private int index;
	private String name;
	private String nameInNavigation;
	private String[] texts;
}
