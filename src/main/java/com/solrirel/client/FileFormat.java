/*
 * Maps a file name extension to the import format that reads it. Each constant holds its licence
 * feature, its dialog title key and a fixed list of lowercase extensions. fromExtension lowercases
 * its argument and returns the first constant whose list contains it, so every extension must
 * appear under one constant only.
 */
package com.solrirel.client;

import java.util.List;

import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The kinds of data file that can be imported, each with its file name extensions, the title of
 * its import dialog and the licence feature that allows it.
 */
public enum FileFormat {

	CSV(LicenseFeature.INCSV, Translation.ImportDataFileDialog_csv_import, "csv", "txt"),
	EXCEL(LicenseFeature.INXLS, Translation.ImportDataFileDialog_excel_import, "xls", "xlsx"),
	SPSS(LicenseFeature.INSPS, Translation.ImportDataFileDialog_spss_import, "sav");

	private final LicenseFeature feature;
	private final LocalizedMessage titleKey;
	private final List<String> extensions;

	FileFormat(LicenseFeature feature, LocalizedMessage titleKey, String... extensions) {
		this.feature = feature;
		this.titleKey = titleKey;
		// List.of gives an unmodifiable list and rejects a null extension with a
		// NullPointerException.
		this.extensions = List.of(extensions);
	}

	public LicenseFeature getFeature() {
		return feature;
	}

	public LocalizedMessage getTitleKey() {
		return titleKey;
	}

	/**
	 * The format of a file name extension (any case), or null when none reads it.
	 */
	public static FileFormat fromExtension(String extension) {
		if (extension == null) {
			return null;
		}
		for (FileFormat format : values()) {
			// Only the argument is lowercased, so the listed extensions must be written in
			// lowercase: "XLSX" becomes "xlsx" and gives EXCEL, and "TXT" gives CSV.
			if (format.extensions.contains(extension.toLowerCase())) {
				return format;
			}
		}
		return null;
	}
}
