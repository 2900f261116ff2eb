package com.solrirel.catalog.item;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.TailType;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.ArrayUtils;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Permutation tests whether two different samples may come from the same data generating
 * process and prepare the outcome in a verbose output.
 * A generic approach is implemented allowing for
 * use with different matrix types and labels such as construct/indicator or construct/construct.
 * Input are the original matrices and the permuted results.
 * <p>
 * Permutation is always a two sample test, comparing two case groups.
 */

public class PermutationTest {

  private CaseGroup group1;
  private CaseGroup group2;
  private int size1;
  private int size2;
  private double alpha;
  /**
   * Alpha used for the quantile columns and their labels, already halved when the test is
   * two-tailed.
   */
  private double tailedAlpha;
  private TailType alternative;

  /**
   * When grouping, two case groups are confronted with each other
   * calculating the difference of each cell of the matrix.
   * This results in a matrix of case group differences.
   *
   * @param group1          first case group to be confronted to second
   * @param group2          second case group confronted to first
   * @param size1           how many cases in the first case group
   * @param size2           how many cases in the second case group
   * @param alpha           percentage of quantiles of permutations
   *                        used as thresholds to reject the H0 hypothesis
   * @param alternative     hypothesis one-tailed or two-tailed;
   *                        a two-tailed test halves alpha for the quantiles.
   */
  public PermutationTest( CaseGroup group1, CaseGroup group2, int size1, int size2, double alpha, TailType alternative ){
      this.group1 = group1;
      this.group2 = group2;
      this.size1 = size1;
      this.size2 = size2;
      this.alpha = alpha;
      this.alternative = alternative;
      // A two-tailed test splits alpha across both tails, so alpha 0.05 gives quantiles at 0.025
      // and 0.975. Any TailType other than ONE_TAILED is treated as two-tailed.
      this.tailedAlpha = this.alpha / ( this.alternative == TailType.ONE_TAILED ? 1 : 2 );
  }

  /**
   * Construct3 permutation test for case group difference of values
   * addressed by pairs of row and column labels.
   * The rows of the returned matrix are the given labels.
   * <p>
   * The columns of the returned matrix are arranged in order of
   * <pre>
   *     {
   *     (property of group-one casegroup)
   *     (property of group-two casegroup)
   *     original difference
   *     permutation difference mean
   *     alpha-tailed quantile
   *     1-alpha-tailed quantile
   *     permutation p values
   *     }
   * </pre>
   *
   * @param samplingResultPermutations  permuted, bootstrapped data
   * @param matrices                    must contain keys
   *                                    <pre>{group1, group2}</pre>
   *                                    since difference matrix
   *                                    between the two sets will be calculated
   * @param labels                      of the matrix as rows
   * @param legend                      legend of the result (not used for the labels)
   * @param <R>                         row label type
   * @param <C>                         column label type
   * @return a verbose permutation matrix,
   * paired by list of labels
   */
  public <R, C> Matrix<Link<R, C>, String> permutePairs(BootstrapResult<R, C> samplingResultPermutations,
                                                        Map<CaseGroup, Matrix<R, C>> matrices,
                                                        List<Link<R, C>> labels,
                                                        LocalizedMessage legend) {
    // The label order and the column indexes written below must stay aligned, with seven columns
    // on both sides.
    List<String> colLabels = buildSummaryLabels(legend);
    Matrix<Link<R, C>, String> result = new Matrix<>(labels, colLabels);
    // Both case groups must be keys of matrices. A missing key yields null here, and the
    // subtraction then fails.
    Matrix<R, C> matrix1 = matrices.get(group1);
    Matrix<R, C> matrix2 = matrices.get(group2);
    // The difference is always group one minus group two. Its sign, and so the one-tailed p
    // values, depend on which group was passed to the constructor first.
    Matrix<R, C> original = matrix1.subtract(matrix2);
    Matrix<R, C> permutationMean = samplingResultPermutations.getMean();
    // These are the lower and upper quantiles of the permutation distribution per cell; with alpha
    // 0.05 and two tails they are the 2.5% and 97.5% points.
    Matrix<R, C> alphaQuantile = MatrixOps.quantile(samplingResultPermutations, tailedAlpha);
    Matrix<R, C> oneMinusAlphaQuantile = MatrixOps.quantile(samplingResultPermutations, 1 - tailedAlpha);
    Matrix<R, C> pValues = MatrixOps.pValues(samplingResultPermutations, original, alternative);
    int r = 0;
    // The result rows are the given labels, so r follows the order of the label list. Each link
    // names one cell, its left part as the row and its right part as the column, and that same
    // cell is read from every matrix.
    for (Link<R, C> label : result.getRowKeys()){
      R rowLabel = label.getLeft();
      C colLabel = label.getRight();
      result.set(r, 0, matrix1.valueAt(rowLabel, colLabel));
      result.set(r, 1, matrix2.valueAt(rowLabel, colLabel));
      result.set(r, 2, original.valueAt(rowLabel, colLabel));
      result.set(r, 3, permutationMean.valueAt(rowLabel, colLabel));
      result.set(r, 4, alphaQuantile.valueAt(rowLabel, colLabel));
      result.set(r,5, oneMinusAlphaQuantile.valueAt(rowLabel, colLabel));
      result.set(r,6, pValues.valueAt(rowLabel, colLabel));
      r++;
    }
    return result;
  }

  /**
   * Construct3 permutation test for case group outcomes held in the first column
   * as the difference between case group one and case group two.
   *
   * <p>
   * The columns of the returned matrix are arranged in order of
   * <pre>
   *     {
   *     (property of case group one)
   *     (property of case group two)
   *     original difference
   *     permutation difference mean
   *     alpha-tailed quantile
   *     1-alpha-tailed quantile
   *     permutation p values
   *     }
   * </pre>
   *
   * @param samplingResultPermutations  permuted, bootstrapped data
   * @param matrices                    must contain keys
   *                                    <pre>{group1, group2}</pre>
   *                                    since difference matrix
   *                                    between the two sets will be calculated
   * @param legend                      legend of the result (not used for the labels)
   * @param <E>                         type of element
   * @return a verbose permutation matrix,
   * with the row labels of the group one matrix
   */
  public <E> Matrix<E, String> permuteGroups(BootstrapResult<E, String> samplingResultPermutations,
                                             Map<CaseGroup, Matrix<E, String>> matrices,
                                             LocalizedMessage legend) {
    List<String> colLabels = buildSummaryLabels(legend);
    // The rows come from group one alone, so each of them must also be present in the group two
    // matrix and in the permutation results.
    List<E> rows = matrices.get(group1).getRowKeys();
    Matrix<E, String> result = new Matrix<>(rows, colLabels);
    Matrix<E, String> matrix1 = matrices.get(group1);
    Matrix<E, String> matrix2 = matrices.get(group2);
    Matrix<E, String> original = matrix1.subtract(matrix2);
    Matrix<E, String> permutationMean = samplingResultPermutations.getMean();
    Matrix<E, String> alphaQuantile = MatrixOps.quantile(samplingResultPermutations, tailedAlpha);
    Matrix<E, String> oneMinusAlphaQuantile = MatrixOps.quantile(samplingResultPermutations, 1 - tailedAlpha);
    Matrix<E, String> pValues = MatrixOps.pValues(samplingResultPermutations, original, alternative);
    int r = 0;
    for (E row : rows){
      // Only the first column of each matrix is read, and any further columns are ignored.
      result.set(r, 0, matrix1.get(r, 0));
      result.set(r, 1, matrix2.get(r, 0));
      result.set(r, 2, original.get(r, 0));
      result.set(r, 3, permutationMean.get(r, 0));
      result.set(r, 4, alphaQuantile.get(r, 0));
      result.set(r, 5, oneMinusAlphaQuantile.get(r, 0));
      result.set(r, 6, pValues.get(r, 0));
      r++;
    }
    return result;
  }

  /**
   * Permutation test of the correlation between the weighted data of both case groups.
   * <p>
   * For each construct the indicator data is weighted with the evaluation of each
   * case group and the scale statistic of both is taken as original correlation.
   * <p>
   * The columns of the returned matrix are arranged in order of
   * <pre>
   *     {
   *     original correlation
   *     correlation permutation mean
   *     alpha quantile
   *     permutation p values (one-tailed)
   *     }
   * </pre>
   *
   * @param samplingResult permuted, bootstrapped matrices
   * @param evaluation     intermediate result set, grouped
   *                       by case group
   * @param indicatorData  input indicator data
   * @param weighting      weighting of the cases
   * @return verbose evaluation test
   */
  public Matrix<Construct3, String> permuteCorrelations(BootstrapResult<Construct3, String> samplingResult,
                                                      Map<CaseGroup, Matrix<Construct2, Construct3>> evaluation,
                                                      Matrix<String, Construct2> indicatorData,
                                                      Weighting weighting) {
    Matrix<Construct2, Construct3> matrix1 = evaluation.get(group1);
    Matrix<Construct2, Construct3> matrix2 = evaluation.get(group2);
    List<Construct3> rows = samplingResult.getLabels();
    // Column 0 holds the mean difference dm and column 1 holds 1 - dm, so dm 0.9 is stored as 0.9
    // and 0.1.
    Matrix<Construct3, String> original = new Matrix<>(rows, 2);
    for (Construct3 cons : rows) {
      double[] measure1 = indicatorData.multiply(matrix1).getColumn(cons);
      double[] measure2 = indicatorData.multiply(matrix2).getColumn(cons);
      // Each construct weights the same indicator data with the row of each group's evaluation, so
      // the two measures differ only through those rows.
      double dm = new org.apache.commons.math3.stat.correlation.PearsonsCorrelation().correlation(measure1, measure2);
      original.set(rows.indexOf(cons), 0, dm);
      original.set(rows.indexOf(cons), 1, 1 - dm);
    }
    List<String> colLabels = new ArrayList<>();
    colLabels.add(Translation.PermutationAlgorithm_original_correlation.translation());
    colLabels.add(Translation.PermutationAlgorithm_correlation_permutation_mean.translation());
    // This table uses the alpha as given rather than the halved one, which fits the one-tailed p
    // values below; alpha 0.05 gives the label "5.0%".
    colLabels.add(alpha*100 + "%");
    colLabels.add(Translation.PermutationAlgorithm_permutation_p_values.translation());
    Matrix<Construct3, String> result = new Matrix<>(rows, colLabels);
    Matrix<Construct3, String> permutationMean = samplingResult.getMean();
    Matrix<Construct3, String> alphaQuantile = MatrixOps.quantile(samplingResult, alpha);
    // Only the ONE_TAILED p values are computed here, so the alternative given to the constructor
    // has no effect on this table.
    Matrix<Construct3, String> permutationPValues = //use one-tailed
      MatrixOps.pValues(samplingResult, original, TailType.ONE_TAILED);
    int r = 0;
    for (Construct3 label : rows){
      // A positional read is valid here because original was built from the same rows list, in the
      // same order.
      result.set(r, 0, original.get(r, 0));
      result.set(r, 1, permutationMean.get(r, 0));
      result.set(r, 2, alphaQuantile.get(r, 0));
      // The p value is read from column 1 of original, which holds 1 - dm, while every other
      // column of this table is read from column 0.
      result.set(r, 3, permutationPValues.get(r, 1));
      r++;
    }
    result.setTitle(Translation.PermutationAlgorithm_step_2);
    return result;
  }


    /**
     * Calculate permutation differences.
     * <ul>
     * <li>Original difference = case group one result - case group two result</li>
     * <li>Permutation mean of difference</li>
     * <li>alpha tailed prob quantile</li>
     * <li>1 - alpha tailed prob quantile</li>
     * <li>permutation p value</li>
     * </ul>
     * <p>
     * The first <code>size1</code> rows of <code>parameter</code> are the cases of
     * group one, the remaining rows those of group two.
     *
     * @param samplingResult      permuted bootstrapping result matrices by parameters
     * @param parameter           case values per construct of both case groups
     * @param weighting           weighting of the cases
     * @param weights1            weights of group one
     *                            (may be null, then <code>weighting</code> is used for both groups)
     * @param weights2            weights of group two
     * @return permuted differences matrix
     */
    public Matrix<Construct3, String> permuteDifferences(BootstrapResult<Construct3, String> samplingResult,
                                                         Matrix<String, Construct3> parameter,
                                                         Weighting weighting,
                                                         Matrix<String, String> weights1,
                                                         Matrix<String, String> weights2) {
      List<Construct3> constructs = samplingResult.getLabels();
      Matrix<Construct3, String> original = new Matrix<>(constructs, 1);
      Weighting group1Weighting;
      Weighting group2Weighting;
      // weights2 is read only when weights1 is given, and it must then be non-null as well.
      // Without weights1, both groups share one weighting.
      if (weights1 != null){
        group1Weighting = weighting.withWeights(weights1.values());
        group2Weighting = weighting.withWeights(weights2.values());
      } else {
        group1Weighting = weighting;
        group2Weighting = weighting;
      }
      for (int c=0; c<constructs.size(); c++){
        // The first size1 rows are group one and the remaining rows are group two, with both range
        // ends included. With size1 3 and 8 rows, group one is rows 0 to 2 and group two is rows 3
        // to 7.
        Matrix<String, Construct3> case1 = parameter.selectRows(ArrayUtils.range(0,size1-1));
        Matrix<String, Construct3> case2 = parameter.selectRows(ArrayUtils.range(size1, parameter.rows()-1));
        double scaleEvaluation1 = ScaleStatistics.weightedMean(case1.getColumn(c), group1Weighting);
        double scaleEvaluation2 = ScaleStatistics.weightedMean(case2.getColumn(c), group2Weighting);
        // A positive value means group one has the higher weighted mean.
        original.set(c,0,scaleEvaluation1 - scaleEvaluation2);
      }
     List<String> colLabels = new ArrayList<>();
      // Both case groups are passed to the format, so the translated text decides where and how
      // they appear.
      colLabels.add(String.format(Translation.PermutationAlgorithm_original_difference.translation(),group1,group2));
      colLabels.add(Translation.PermutationAlgorithm_permutation_mean_difference.translation());
      // These labels must match columns 2 and 3 below. This table has five columns and lacks the
      // two per-group values of the summary layout.
      colLabels.add(tailedAlpha*100 + "%");
      colLabels.add((1-tailedAlpha)*100 + "%");
      colLabels.add(Translation.PermutationAlgorithm_permutation_p_values.translation());
      Matrix<Construct3, String> result = new Matrix<>(constructs, colLabels);
      Matrix<Construct3, String> permutationMean = samplingResult.getMean();
      Matrix<Construct3, String> alphaQuantile = MatrixOps.quantile(samplingResult, tailedAlpha);
      Matrix<Construct3, String> oneMinusAlphaQuantile = MatrixOps.quantile(samplingResult, 1 - tailedAlpha);
      Matrix<Construct3, String> permutationPValues = MatrixOps.pValues(samplingResult, original, alternative);

      int r = 0;
      for (Construct3 label : constructs){
        // A positional read works because the rows of original were created from the same
        // constructs list.
        result.set(r, 0, original.get(r, 0));
        result.set(r, 1, permutationMean.get(r, 0));
        result.set(r, 2, alphaQuantile.get(r, 0));
        result.set(r, 3, oneMinusAlphaQuantile.get(r, 0));
        result.set(r, 4, permutationPValues.get(r, 0));
        r++;
      }
      result.setTitle(Translation.PermutationAlgorithm_step_3a);
      return result;
    }

  /**
   * Log ratio permutation test.
   * <p>
   * The original difference is the difference of the logarithms of the
   * weighted statistic of case group one and case group two.
   * The first <code>size1</code> rows of <code>parameter</code> are the cases of
   * group one, the remaining rows those of group two.
   *
   * @param samplingResult      permuted bootstrapping result matrices by parameters
   * @param parameter           case values per construct of both case groups
   * @param weighting           weighting of the cases
   * @param weights1            weights of group one
   *                            (may be null, then <code>weighting</code> is used for both groups)
   * @param weights2            weights of group two
   * @return log ratio permuted differences matrix
   */
  public Matrix<Construct3, String> permuteLogRatios(BootstrapResult<Construct3, String> samplingResult,
                                                     Matrix<String, Construct3> parameter,
                                                     Weighting weighting,
                                                     Matrix<String, String> weights1,
                                                     Matrix<String, String> weights2) {
    List<Construct3> constructs = samplingResult.getLabels();
    Matrix<Construct3, String> original = new Matrix<>(constructs, 1);
    Weighting group1Weighting;
    Weighting group2Weighting;
    if (weights1 != null){
      group1Weighting = weighting.withWeights(weights1.values());
      group2Weighting = weighting.withWeights(weights2.values());
    } else {
      group1Weighting = weighting;
      group2Weighting = weighting;
    }
    for (int c=0; c<constructs.size(); c++){
      Matrix<String,Construct3> case1 = parameter.selectRows(ArrayUtils.range(0,size1-1));
      Matrix<String,Construct3> case2 = parameter.selectRows(ArrayUtils.range(size1,parameter.rows()-1));
      // The difference of two logarithms is the log of their ratio, so means 2 and 1 give about
      // 0.693. A mean of zero gives negative infinity and a negative mean gives NaN.
      double scaleEvaluation1 = Math.log(ScaleStatistics.weightedLogMean(case1.getColumn(c), group1Weighting));
      double scaleEvaluation2 = Math.log(ScaleStatistics.weightedLogMean(case2.getColumn(c), group2Weighting));
      original.set(c,0,scaleEvaluation1 - scaleEvaluation2);
    }

    List<String> colLabels = new ArrayList<>();
    colLabels.add(String.format(Translation.PermutationAlgorithm_original_difference.translation(),group1,group2));
    colLabels.add(Translation.PermutationAlgorithm_permutation_mean_difference.translation());
    colLabels.add(tailedAlpha*100 + "%");
    colLabels.add((1-tailedAlpha)*100 + "%");
    colLabels.add(Translation.PermutationAlgorithm_permutation_p_values.translation());
    Matrix<Construct3, String> result = new Matrix<>(constructs, colLabels);
    Matrix<Construct3, String> permutationMean = samplingResult.getMean();
    Matrix<Construct3, String> alphaQuantile = MatrixOps.quantile(samplingResult, tailedAlpha);
    Matrix<Construct3, String> oneMinusAlphaQuantile = MatrixOps.quantile(samplingResult, 1 - tailedAlpha);
    Matrix<Construct3, String> permutationPValues = MatrixOps.pValues(samplingResult, original, alternative);
    int r = 0;
    for (Construct3 label : constructs){
      result.set(r, 0, original.get(r, 0));
      result.set(r, 1, permutationMean.get(r, 0));
      result.set(r, 2, alphaQuantile.get(r, 0));
      result.set(r, 3, oneMinusAlphaQuantile.get(r, 0));
      result.set(r, 4, permutationPValues.get(r, 0));
      r++;
    }
    result.setTitle(Translation.PermutationAlgorithm_step_3b);
    return result;
  }

  /**
   * Labeling permuted matrix columns for joining matrices in one matrix.
   * Order of labels corresponds to order of values.
   *
   * @param legend legend of the result, not used for the labels
   * @return labels for the target value matrices of interest.
   */
  private List<String> buildSummaryLabels(LocalizedMessage legend) {
    List<String> colLabels = new ArrayList<>();
    // Both group labels use the same translated text, so the first two columns differ only by the
    // group formatted into it.
    colLabels.add(String.format(Translation.PermutationAlgorithm_original_y.translation(),group1));
    colLabels.add(String.format(Translation.PermutationAlgorithm_original_y.translation(),group2));
    colLabels.add(Translation.PermutationAlgorithm_original_difference.translation());
    colLabels.add(Translation.PermutationAlgorithm_permutation_mean_difference.translation());
    // The label is built from the double, so tailedAlpha 0.025 gives "2.5%".
    colLabels.add(tailedAlpha*100 + "%");
    colLabels.add((1-tailedAlpha)*100 + "%");
    colLabels.add(Translation.PermutationAlgorithm_permutation_p_values.translation());
    return colLabels;
  }

}
