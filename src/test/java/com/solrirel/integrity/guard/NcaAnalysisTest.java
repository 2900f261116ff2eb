/*
 * Runs NcaAnalysis on tiny hand-made datasets with one condition x and one outcome y, both on a 0
 * to 10 scale, and compares the results with values worked out by hand. The first test checks the
 * ceiling envelopment effect size in both effect tables; the second finds the slope and intercept
 * of the ceiling regression by their translated column names.
 */
package com.solrirel.integrity.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing9.Translation;

class NcaAnalysisTest {

	/** The program loads its texts at start; the tables are headed by them: the constant names stand in. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/** A variable on a 0 to 10 scale: the scope of the analysis. */
	private static Construct2 variable(String caption) {
		// The id is created once per variable, so every call to getId on the same variable returns
		// the same value.
		UUID id = UUID.randomUUID();
		return new Construct2() {
			public UUID getId() { return id; }
			public ScaleInformation getScaleInformation() { return new ScaleInformation(ScaleType.METRIC, 0.0, 10.0); }
			public boolean isMetric() { return true; }
			public String getCaption() { return caption; }
			public ScaleType getScaleType() { return ScaleType.METRIC; }
		};
	}

	@Test
	void theCeilingEnvelopmentEffectIsTheEmptyShareOfTheScope() {
		// cases (0, 0), (5, 5), (10, 10) and (5, 2): the step ceiling is 0 below x = 5 and 5 from
		// there to 10, so the empty zone above it is 5 * 10 + 5 * 5 = 75 of the scope's 100
		Construct2 x = variable("x"), y = variable("y");
		// Rows are named 1 to 4 and the columns are x then y, so column 0 holds the condition and
		// column 1 the outcome.
		Matrix<String, Construct2> table = new Matrix<>(List.of("1", "2", "3", "4"), List.of(x, y));
		double[][] cases = { { 0, 0 }, { 5, 5 }, { 10, 10 }, { 5, 2 } };
		for (int i = 0; i < cases.length; i++) {
			table.set(i, 0, cases[i][0]);
			table.set(i, 1, cases[i][1]);
		}
		Result result = new NcaAnalysis().estimate(new Dataset(table, y, List.of(x), Map.of()), new ModelFileSettings());

		// Row 0, column 0 is the only condition: 75 / 100 = 0.75, and the general effect-size
		// table is expected to show the same value under default settings.
		assertEquals(0.75, result.getCeEffectSizes().get(0, 0), 1e-12);
		assertEquals(0.75, result.getEffectSizes().get(0, 0), 1e-12);
	}

	@Test
	void theCeilingRegressionTableShowsTheSlopeAndInterceptUnderTheirNames() {
		// cases (0, 2), (5, 5) and (10, 10) are all peers of the step ceiling: the least squares
		// line through them is y = 5/3 + 0.8 x
		Construct2 x = variable("x"), y = variable("y");
		Matrix<String, Construct2> table = new Matrix<>(List.of("1", "2", "3"), List.of(x, y));
		double[][] cases = { { 0, 2 }, { 5, 5 }, { 10, 10 } };
		for (int i = 0; i < cases.length; i++) {
			table.set(i, 0, cases[i][0]);
			table.set(i, 1, cases[i][1]);
		}
		// With peers (0, 2), (5, 5) and (10, 10), mean x is 5 and mean y is 17/3; the slope is
		// (55/3 + 0 + 65/3) / 50 = 40 / 50 = 0.8, and the intercept is 17/3 - 0.8 * 5 = 5/3.
		Result result = new NcaAnalysis().estimate(new Dataset(table, y, List.of(x), Map.of()), new ModelFileSettings());

		Matrix<?, ?> summary = result.getCrSummary();
		// The columns are found by their translated header text, so these lookups depend on the
		// texts loaded in texts().
		assertEquals(0.8, summary.get(0, summary.getColumnKeys().indexOf(Translation.Nca_slope.translation())), 1e-12);
		assertEquals(5 / 3.0, summary.get(0, summary.getColumnKeys().indexOf(Translation.Nca_intercept.translation())), 1e-12);
	}
}
