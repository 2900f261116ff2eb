/*
 * Turns predicted probabilities into 0/1 classes and tallies them against the observed outcome.
 * computeIndicator thresholds column 0 of the probabilities. summarize counts observed against
 * predicted classes into a 2×3 table. Both methods read only column 0, and summarize walks the
 * rows of observed, so predicted needs at least as many rows.
 */
package com.solrirel.license.floating4;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.licensing9.Translation;

/**
 * The classification of the cases by a logistic regression: a case is predicted as 1 when its
 * predicted probability reaches the cut-off, and the predicted classes are compared with the
 * observed ones.
 */
final class MagicIndicator {

	private MagicIndicator() {
	}

	/** The predicted class (0 or 1) of every case, in the shape of the probabilities. */
	static <R, C> Matrix<R, C> computeIndicator(Matrix<R, C> probabilities, double cutOff) {
		// Column 0 of the copy is overwritten row by row; any other columns keep their copied
		// values.
		Matrix<R, C> classes = probabilities.copy();
		for (int i = 0; i < classes.rows(); i++)
			classes.set(i, 0, probabilities.get(i, 0) >= cutOff ? 1 : 0);
		classes.setTitle(Translation.LogisticRegressionAlgorithm_predicted_value);
		return classes;
	}

	/**
	 * The confusion matrix: rows are the observed classes 0 and 1, columns the counts of the
	 * predicted classes 0 and 1 and the percentage of the row predicted correctly.
	 */
	static Matrix<String, String> summarize(Matrix<?, ?> observed, Matrix<?, ?> predicted) {
		Matrix<String, String> summary = new Matrix<>(List.of("0", "1"),
				List.of("0", "1", Translation.LogisticRegressionAlgorithm_percentage_correct.translation()));
		for (int i = 0; i < observed.rows(); i++) {
			// Any value other than exactly 1 counts as class 0, including NaN or 2; the same rule
			// applies to the prediction.
			int actual = observed.get(i, 0) == 1 ? 1 : 0;
			int guess = predicted.get(i, 0) == 1 ? 1 : 0;
			// Each case adds one to the cell at its observed row and predicted column.
			summary.set(actual, guess, summary.get(actual, guess) + 1);
		}
		for (int row = 0; row < 2; row++) {
			double total = summary.get(row, 0) + summary.get(row, 1);
			// The diagonal cell divided by the row total: 30 correct out of 40 observed ones gives
			// 75. A class with no cases gets NaN instead of a division by zero.
			summary.set(row, 2, total == 0 ? Double.NaN : 100 * summary.get(row, row) / total);
		}
		summary.setTitle(Translation.LogisticRegressionAlgorithm_confusion_matrix);
		return summary;
	}
}
