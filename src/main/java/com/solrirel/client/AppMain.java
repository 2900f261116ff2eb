/*
 * Reads SPSS data through SpssDataFileReader. readRows first collects the real variables and opens
 * one ZentitleProvider column per variable. It then reads the cases one at a time, appending each
 * variable's cell to its column and reporting progress. cellValue maps each cell to a Double, a
 * trimmed String or null.
 */
package com.solrirel.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;

import com.bedatadriven.spss.SpssDataFileReader;
import com.bedatadriven.spss.SpssVariable;
import com.solrirel.integrity5.ImportError;

/**
 * Reads an SPSS data file (.sav): one column per variable, numbers for numeric variables and text
 * for string variables. System-missing values and the values the file declares missing become
 * missing cells.
 */
public class AppMain extends TableSource {

	public AppMain(File file, StringProperty missingValue) {
		super(file, missingValue);
	}

	/**
	 * An SPSS file carries its own layout, so there are no reading options to detect.
	 */
	@Override
	public void load() {
	}

	@Override
	public List<ZentitleProvider> readRows(ProgressListener progress) {
		try {
			SpssDataFileReader reader = new SpssDataFileReader(file);
			List<SpssVariable> variables = new ArrayList<>();
			List<ZentitleProvider> items = new ArrayList<>();
			// the continuation segments of very long strings are no variables of their own
			for (SpssVariable variable : reader.getVariables()) {
				if (!variable.isVeryLongStringSegment()) {
					variables.add(variable);
					// Each column starts with the missing-value marker as the property holds it at
					// this moment; later changes to the property do not reach it.
					items.add(new ZentitleProvider(variable.getVariableName(), missingValue.get()));
				}
			}
			long total = reader.getNumCases();
			progress.onProgress(total, items.size());
			long index = 0;
			// Cancellation is checked before each case, so a cancelled read returns the columns
			// with only the cases read so far, all of equal length.
			while (!progress.isCancelled() && reader.readNextCase()) {
				progress.onStep(++index, total);
				for (int i = 0; i < variables.size(); i++) {
					// variables and items share indices, so column i receives the value of
					// variable i.
					items.get(i).addValue(cellValue(reader, variables.get(i)));
				}
			}
			return items;
		} catch (IOException e) {
			// Any read failure surfaces as a TableReadException carrying the file path and the IO
			// import error.
			throw new TableReadException(file.getAbsolutePath(), ImportError.IO, e);
		}
	}

	private Object cellValue(SpssDataFileReader reader, SpssVariable variable) {
		int index = variable.getIndex();
		if (variable.isNumeric()) {
			if (reader.isSystemMissing(index)) {
				return null;
			}
			double value = reader.getDoubleValue(index);
			// A value the file declares missing becomes null, just like a system-missing one.
			return reader.isValueMissing(index, value) ? null : value;
		}
		String text = variable.isVeryLongString() ? reader.getVeryLongStringValue(index) : reader.getStringValue(index);
		// Strings are trimmed, so blank text becomes an empty string rather than null here.
		return text != null ? text.trim() : null;
	}
}
