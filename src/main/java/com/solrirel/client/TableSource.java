/*
 * Is the base class of the data file readers. A subclass supplies load, which sets the reading
 * options it can tell from the file, and readRows. read wraps readRows with the statistics pass
 * and the final progress notice. The missing value text is a shared property held by the
 * subclasses.
 */
package com.solrirel.client;

import java.io.File;
import java.util.List;

import javafx.beans.property.StringProperty;

/**
 * A data file read column by column: one {@link ZentitleProvider} per column, holding the
 * column's cells. {@link #load()} looks at the file once and fills in the reading options it
 * can tell (separator, sheets, ...); {@link #read(ProgressListener)} then reads every column.
 */
public abstract class TableSource {

	protected final File file;
	/** The text that marks a missing value; cells equal to it are kept as missing cells. */
	protected final StringProperty missingValue;

	protected TableSource(File file, StringProperty missingValue) {
		this.file = file;
		this.missingValue = missingValue;
	}

	/**
	 * Looks at the file and sets the reading options that can be told from it.
	 */
	public abstract void load();

	/**
	 * Reads the columns with their cells, without statistics.
	 *
	 * @throws TableReadException when the file cannot be read
	 */
	public abstract List<ZentitleProvider> readRows(ProgressListener progress);

	/**
	 * Reads the columns and works out each column's statistics and allowed scale types.
	 *
	 * @throws TableReadException when the file cannot be read
	 */
	public List<ZentitleProvider> read(ProgressListener progress) {
		// If readRows throws, the statistics are never computed and onFinished is never called.
		List<ZentitleProvider> items = readRows(progress);
		// Statistics run column by column after every column has been read, and each call changes
		// its item in place.
		items.forEach(ZentitleProvider::computeStatistics);
		// Called only after reading and statistics have both succeeded.
		progress.onFinished();
		return items;
	}
}
