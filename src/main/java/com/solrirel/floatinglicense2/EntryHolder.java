/*
 * Keeps the map it is given as the same reference and returns it unchanged, so changes made
 * through either side are seen by both.
 */
package com.solrirel.floatinglicense2;

import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct3;

/**
 * The result of one sample of a {@link ReportTask}: for each construct, the table of the values
 * its measures took on the sample.
 */
public final class EntryHolder {

	private final Map<Construct3, Matrix<?, ?>> tables;

	public EntryHolder(Map<Construct3, Matrix<?, ?>> tables) {
		this.tables = tables;
	}

	public Map<Construct3, Matrix<?, ?>> getTables() {
		return tables;
	}
}
