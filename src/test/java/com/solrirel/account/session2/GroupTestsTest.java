/*
 * Feeds hand-made statistics tables for two case groups straight into the group tests, so every
 * expected number can be worked out by hand. FimixResults takes the list of group pairs and a tail
 * number, and gives one row per statistic with a difference and p values. LicenseStateHolder
 * merges the groups' tables column by column.
 */
package com.solrirel.account.session2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.TailType;

/**
 * The group comparison tests on hand-made statistics: the PLS-MGA p values of a known difference
 * and spread, its tails, and the layout the report's significance marks rely on.
 */
class GroupTestsTest {

	private static final CaseGroup ONE = new CaseGroup(UUID.randomUUID(), "one", 0);
	private static final CaseGroup TWO = new CaseGroup(UUID.randomUUID(), "two", 0);

	/**
	 * A single pair of groups, so each result table has one set of difference and p-value columns.
	 */
	private static List<ArrayList<CaseGroup>> pair() {
		return List.of(new ArrayList<>(List.of(ONE, TWO)));
	}

	/** A statistics table of one row: original, mean, standard deviation, t, p. */
	private static Matrix statistics(double original, double deviation) {
		return new Matrix<>(List.of("R2"), List.of("o", "m", "s", "t", "p"),
				new double[] { original, original, deviation, original / deviation, 0.01 });
	}

	@Test
	void plsMgaComparesTheOriginalsByTheirSpread() {
		Map<CaseGroup, Matrix> stats = Map.of(ONE, statistics(0.5, 0.3), TWO, statistics(0.1, 0.4));
		// difference 0.4, spread sqrt(0.09 + 0.16) = 0.5, z = 0.8
		Matrix twoTailed = new FimixResults(pair(), TailType.TWO_TAILED.getNumber()).calculateWithoutLabels(null, stats, () -> true);
		assertEquals(0.4, twoTailed.get(0, 0), 1e-12);
		// Column 1 is the one-sided normal tail beyond z = 0.8, that is 1 - 0.78814 = 0.21186;
		// column 2 doubles it for the two-tailed test and keeps it for the one-tailed test.
		assertEquals(0.21185539858, twoTailed.get(0, 1), 1e-9);
		assertEquals(0.42371079716, twoTailed.get(0, 2), 1e-9);
		Matrix oneTailed = new FimixResults(pair(), TailType.ONE_TAILED.getNumber()).calculateWithoutLabels(null, stats, () -> true);
		assertEquals(0.21185539858, oneTailed.get(0, 2), 1e-9);
		// When the continuation check answers false, the calculation gives null instead of a
		// table.
		assertNull(new FimixResults(pair(), 1).calculateWithoutLabels(null, stats, () -> false));
	}

	@Test
	void bootstrapResultsPutThePValuesOfAllGroupsLast() {
		Map<CaseGroup, Matrix> stats = Map.of(ONE, statistics(0.5, 0.3), TWO, statistics(0.1, 0.4));
		// Columns run statistic by statistic with the groups side by side: column 2k is group one
		// and 2k + 1 is group two, so column 5 holds group two's deviation, 0.4.
		Matrix merged = new LicenseStateHolder(List.of(ONE, TWO)).calculate(stats);
		// the report marks the columns from 4 * groups on as p values
		assertEquals(10, merged.columns());
		assertEquals(0.5, merged.get(0, 0), 1e-12);
		assertEquals(0.1, merged.get(0, 1), 1e-12);
		assertEquals(0.4, merged.get(0, 5), 1e-12);
		assertEquals(0.01, merged.get(0, 8), 1e-12);
		assertEquals(0.01, merged.get(0, 9), 1e-12);
	}
}
