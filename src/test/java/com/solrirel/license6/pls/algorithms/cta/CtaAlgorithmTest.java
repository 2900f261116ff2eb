/*
 * Checks the confirmatory tetrad analysis in two ways: the static count of non-redundant tetrads
 * for a given number of indicators, and a full run on a small generated model. In the full run,
 * the first tetrad of the first block is recomputed by hand from the indicator covariance matrix.
 * The run returns a list of tables, and the first table belongs to the first block. In it, column
 * 0 holds the tetrad value, column 4 the p value, columns 6 and 7 an interval, and columns 10 and
 * 11 an adjusted interval.
 */
package com.solrirel.license6.pls.algorithms.cta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.floatinglicense2.JobLabelList;
import com.solrirel.floatinglicense2.JobLabelType;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.SmallPlsModel;
import com.solrirel.licensing9.Translation;

/**
 * Tetrad analysis of blocks of four and five indicators made by one factor each: k(k-3)/2
 * non-redundant tetrads, each the difference of products of covariances, each with a confidence
 * interval around zero-ish values and p values in (0, 1].
 */
class CtaAlgorithmTest {

	/** The result tables are headed by translated texts: the constant names stand in for them. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void eachBlockGetsItsNonRedundantTetradsTested() {
		// By k(k-3)/2, five indicators give 5·2/2 = 5 tetrads and six give 6·3/2 = 9.
		assertEquals(5, CtaAlgorithm.nonRedundantTetrads(5, List.of("a", "b", "c", "d", "e")).size());
		assertEquals(9, CtaAlgorithm.nonRedundantTetrads(6, List.of("a", "b", "c", "d", "e", "f")).size());

		WeightingModelReport model = SmallPlsModel.create(150, 4, 9);
		ModelFileSettings settings = new ModelFileSettings();
		settings.getTetradAlgorithmSettings().setSamples(200);
		settings.getTetradAlgorithmSettings().setParallelProcessing(false);
		JobLabelList result = new CtaAlgorithm().createStageEstimator(model, settings, ProgressReporter.noOp());

		assertEquals(3, result.getItems().size());
		Matrix<JobLabelType, String> first = result.getItems().get(0);
		// A block of four indicators has 4·1/2 = 2 non-redundant tetrads, hence two rows.
		assertEquals(2, first.rows());
		// The hand computation below relies on the first block's indicators being columns 0 to 3
		// of this matrix.
		var covariances = model.getPrimaryTable().covarianceMatrix(null);
		// tetrad 1 of indicators A1..A4: s12 s34 - s13 s24
		double tetrad = covariances.get(0, 1) * covariances.get(2, 3) - covariances.get(0, 2) * covariances.get(1, 3);
		assertEquals(tetrad, first.get(0, 0), 1e-9);
		for (int t = 0; t < first.rows(); t++) {
			// Column 4 must be a p value: above zero and at most one.
			assertTrue(first.get(t, 4) > 0 && first.get(t, 4) <= 1);
			assertTrue(first.get(t, 10) < first.get(t, 6) && first.get(t, 7) < first.get(t, 11), "the adjusted interval is wider");
		}
	}
}
