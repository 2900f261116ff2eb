/*
 * Applies PValueRuleFour to a table of two paths and reads back the CellTag tags it puts on cells.
 * A p value at or below 0.05 is tagged SUCCESS and one above it DANGER. An original estimate
 * inside its interval bounds is tagged DANGER and one outside them SUCCESS, while the mean column
 * gets no tag.
 */
package com.solrirel.catalog.item;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.licensing2.CellTag;

class PValueRuleFourTest {

	/** Rows: original, mean, lower, upper, p value of a permutation test, one row per path. */
	private static Matrix<String, String> table(double[]... rows) {
		Matrix<String, String> table = new Matrix<>(List.of("A -> B", "A -> C"), List.of("O", "M", "2.5%", "97.5%", "p"));
		for (int i = 0; i < rows.length; i++) {
			table.setRow(i, rows[i]);
		}
		// The style returned by withStyle decides each cell's tags; getTags gives an empty
		// Optional for a cell it leaves unmarked.
		return table.withStyle(new PValueRuleFour());
	}

	@Test
	void marksPValuesAtOrBelowFivePercentAsSignificant() {
		// Row 0's p value sits exactly on 0.05 and must still count as significant; row 1's p
		// value of 0.2 must not.
		Matrix<String, String> table = table(new double[] { 0.3, 0.3, 0.1, 0.5, 0.05 }, new double[] { 0.1, 0.1, 0, 0.2, 0.2 });

		assertArrayEquals(new CellTag[] { CellTag.SUCCESS }, table.getCell(0, 4).getTags().get());
		assertArrayEquals(new CellTag[] { CellTag.DANGER }, table.getCell(1, 4).getTags().get());
		// mean and bounds stay unmarked
		assertFalse(table.getCell(0, 1).getTags().isPresent());
	}

	@Test
	void marksAnEstimateInsideItsIntervalAsNotSignificant() {
		// The rows differ only in the original value: 0.3 lies inside [0.1, 0.5], while 0.6 lies
		// above it, and both p values are 0.01.
		Matrix<String, String> table = table(new double[] { 0.3, 0.3, 0.1, 0.5, 0.01 }, new double[] { 0.6, 0.3, 0.1, 0.5, 0.01 });

		assertArrayEquals(new CellTag[] { CellTag.DANGER }, table.getCell(0, 0).getTags().get());
		assertArrayEquals(new CellTag[] { CellTag.SUCCESS }, table.getCell(1, 0).getTags().get());
	}
}
