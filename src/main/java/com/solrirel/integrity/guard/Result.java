/*
 * Carries a necessary condition analysis result in mutable fields; Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString. Each bottleneck kind comes as three matrices:
 * the required values, the counts of cases short of them, and those counts as percentages of the
 * sample.
 */
package com.solrirel.integrity.guard;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.IndicatorModel;

import lombok.Data;

/**
 * The result of a necessary condition analysis: the CE-FDH and CR-FDH effect sizes of each
 * condition; in full output also their summaries, the bottleneck tables, the peer points and one
 * result per condition.
 */
@Data
public class Result implements IndicatorModel {

	private Matrix<?, ?> effectSizes;
	private Matrix<Construct2, Construct2> ceEffectSizes;
	private Matrix<Construct2, Construct2> crEffectSizes;
	private Matrix<?, ?> ceSummary;
	private Matrix<?, ?> crSummary;
	private List<FimixResults> conditionOutcomeResults;
	private List<Matrix> peerPointMatrices;
	private Matrix<?, ?> ceBottleneckValues;
	private Matrix<?, ?> ceBottleneckCounts;
	private Matrix<?, ?> ceBottleneckPercentiles;
	private Matrix<?, ?> crBottleneckValues;
	private Matrix<?, ?> crBottleneckCounts;
	private Matrix<?, ?> crBottleneckPercentiles;
}
