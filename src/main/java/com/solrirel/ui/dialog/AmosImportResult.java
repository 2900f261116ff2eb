/*
 * Immutable value holder handed back from the import dialog; Lombok generates the all-fields
 * constructor, in field order, and one getter per field.
 */
package com.solrirel.ui.dialog;

import java.io.File;

import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensecheck2.ParserResult;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the AMOS import dialog yields on Apply: the project and the file name (with extension) of
 * the new CB-SEM model, the parsed AMOS file, and the data file to import with it (null when the
 * data is not to be imported).
 */
@AllArgsConstructor
@Getter
public class AmosImportResult {
	private final Workspace project;
	private final String fileName;
	private final ParserResult parserResult;
	private final File dataFile;
}
