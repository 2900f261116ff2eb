/*
 * Enum of the AMOS object attributes, each constant storing its column name in the package-visible
 * columnName field.
 */
package com.solrirel.licensecheck2;

/**
 * The attributes of an object in an AMOS diagram file that are read, each with the name of its
 * column in the file's attribute list (compared in lower case).
 */
enum AmosField {
	TYPE("type"),
	X("x"),
	Y("y"),
	W("w"),
	H("h"),
	VALUE1("value1"),
	NAME("name"),
	LONG_NAME("longname"),
	FROM_INDEX("fromindex"),
	TO_INDEX("toindex");

	final String columnName;

	AmosField(String columnName) {
		this.columnName = columnName;
	}
}
