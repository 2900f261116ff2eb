/*
 * Checks the cell marks that TableStyles gives for loadings, HTMT, f² and reliability tables, and
 * how styles added to a Matrix combine. A style takes row, column, value and table, and returns a
 * RangeContext, or null to leave the cell unmarked.
 */
package com.solrirel.core.matrix.table.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.SignificanceFilter;

class TableStylesTest {

	/**
	 * Values are given column by column, the order the Matrix constructor takes them in.
	 */
	private static Matrix<String, String> matrix(List<String> rows, List<String> columns, double... columnMajor) {
		return new Matrix<>(rows, columns, columnMajor);
	}

	private static RangeContext mark(EffectsTable style, Matrix<String, String> table, int row, int column) {
		return style.reduce(row, column, table.getValue(row, column), table);
	}

	@Test
	void loadingsMeetTheThresholdFrom0708AndUnlinkedIndicatorsStayUnmarked() {
		Matrix<String, String> loadings = matrix(List.of("x1", "x2", "x3"), List.of("A"), 0.708, -0.7, 0);
		EffectsTable style = TableStyles.loadingsStyle();

		// 0.708 is GOOD and -0.7 is POOR. A loading of 0 gets no mark, since it counts as an
		// unlinked indicator.
		assertEquals(RangeContext.GOOD, mark(style, loadings, 0, 0));
		assertEquals(RangeContext.POOR, mark(style, loadings, 1, 0));
		assertNull(mark(style, loadings, 2, 0));
	}

	@Test
	void htmtMarksPairsFrom085AndLeavesTheDiagonal() {
		Matrix<String, String> htmt = matrix(List.of("A", "B"), List.of("A", "B"), 1, 0.86, 0.86, 1);
		EffectsTable style = TableStyles.htmtStyle();

		// The diagonal compares a construct with itself and gets no mark, while the 0.86 pair is
		// POOR.
		assertNull(mark(style, htmt, 0, 0));
		assertEquals(RangeContext.POOR, mark(style, htmt, 1, 0));
	}

	@Test
	void fSquareIsGoodFromMediumAndPoorBelowSmall() {
		Matrix<String, String> fSquare = matrix(List.of("A -> B", "A -> C", "B -> C"), List.of("f²"), 0.15, 0.1, 0.01);
		EffectsTable style = TableStyles.fSquareStyle();

		// 0.15 is GOOD, 0.1 falls between the limits and gets no mark, and 0.01 is POOR.
		assertEquals(RangeContext.GOOD, mark(style, fSquare, 0, 0));
		assertNull(mark(style, fSquare, 1, 0));
		assertEquals(RangeContext.POOR, mark(style, fSquare, 2, 0));
	}

	@Test
	void theAveColumnOfTheReliabilityTableHasItsOwnThreshold() {
		Matrix<String, String> reliability = matrix(List.of("A"), List.of("alpha", "CR", "AVE"), 0.69, 0.7, 0.55);
		EffectsTable style = TableStyles.reliabilityStyle();

		// Alpha 0.69 is POOR and CR 0.7 is GOOD. AVE 0.55 is below 0.7 yet still GOOD, because its
		// column uses another limit.
		assertEquals(RangeContext.POOR, mark(style, reliability, 0, 0));
		assertEquals(RangeContext.GOOD, mark(style, reliability, 0, 1));
		assertEquals(RangeContext.GOOD, mark(style, reliability, 0, 2));
	}

	@Test
	void stylesAddUpAndTheFirstThatMarksACellDecides() {
		// The table has one row and five columns, so each value fills a column, and the p value is
		// NaN.
		Matrix<String, String> table = matrix(List.of("A -> B"), List.of("O", "M", "STDEV", "T", "P"), 0.4, 0.4, 0.1, 4, Double.NaN);
		// withStyle returns the table, so styles chain; the filter looks only at column 4.
		table.withStyle(new SignificanceFilter(0.05, column -> column == 4)).withStyle(new EffectsTable())
				.withStyle((row, column, value, t) -> RangeContext.LIMIT_EXCEEDED);

		// a missing p value is not marked by the filter, so the next style decides
		assertEquals(RangeContext.LIMIT_EXCEEDED.toCell().getTags().get()[0], table.getCell(0, 4).getTags().get()[0]);
	}
}
