package com.solrirel.analysis.pls.segmentation.fimix;

import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

import java.util.List;

/**
 * Result of a FIMIX-PLS run: the best repetition's segment estimates, the effects combined over
 * the segments, the membership probabilities and the fit tables. FimixAlgorithm fills it and
 * InfoProvider builds the report from it.
 */
public class FimixResults implements IndicatorModel {
	private WeightingModelReport dataSet;
	private Matrix<String, String> membershipProbabilities;
	private Matrix<String, String> segmentAssignment;
	private Matrix<String, String> modelSelectionCriteria;
	private Matrix<String, String> lnLDevelopment;
	private Matrix<String, String> repetitionStatus;
	private Matrix<String, String> segmentSizes;
	private double bestScore;
	private List<Matrix<Construct3, String>> weightMatrix;
	private List<Matrix<Construct3, String>> matrixSummary;
	private List<Matrix<Construct3, String>> segmentRSquares;
	private List<Matrix<Construct3, String>> segmentIntercepts;
	private List<Matrix<Construct3, String>> segmentResidualVariances;
	private Matrix<Construct3, String> magicIndicatorsByKey;
	private List<Matrix<Construct3, Construct3>> segmentPathCoefficients;
	private List<Matrix<Construct3, Construct3>> segmentTotalEffects;
	private List<Matrix<Construct3, Construct3>> segmentIndirectEffects;
	private Matrix combinedPathCoefficients;
	private Matrix combinedTotalEffects;
	private Matrix combinedIndirectEffects;
	private Matrix segmentWeights;
	private Matrix standardizedData;
	private Matrix latentVariableScores;
	private Matrix initialPartition;
	private List<Construct3> endogenousVariables;
	private Object context;
	private LicenseServerSettings serverSettings;

	public WeightingModelReport getDataSet() {
		return dataSet;
	}

	public void setDataSet(WeightingModelReport dataSet) {
		this.dataSet = dataSet;
	}

	public Matrix<String, String> getMembershipProbabilities() {
		return membershipProbabilities;
	}

	public void setMembershipProbabilities(Matrix<String, String> membershipProbabilities) {
		this.membershipProbabilities = membershipProbabilities;
	}

	public Matrix<String, String> getSegmentAssignment() {
		return segmentAssignment;
	}

	public void setSegmentAssignment(Matrix<String, String> segmentAssignment) {
		this.segmentAssignment = segmentAssignment;
	}

	public Matrix<String, String> getModelSelectionCriteria() {
		return modelSelectionCriteria;
	}

	public void setModelSelectionCriteria(Matrix<String, String> modelSelectionCriteria) {
		this.modelSelectionCriteria = modelSelectionCriteria;
	}

	public Matrix<String, String> getLnLDevelopment() {
		return lnLDevelopment;
	}

	public void setLnLDevelopment(Matrix<String, String> lnLDevelopment) {
		this.lnLDevelopment = lnLDevelopment;
	}

	public Matrix<String, String> getRepetitionStatus() {
		return repetitionStatus;
	}

	public void setRepetitionStatus(Matrix<String, String> repetitionStatus) {
		this.repetitionStatus = repetitionStatus;
	}

	public Matrix<String, String> getSegmentSizes() {
		return segmentSizes;
	}

	public void setSegmentSizes(Matrix<String, String> segmentSizes) {
		this.segmentSizes = segmentSizes;
	}

	public void setBestScore(double bestScore) {
		this.bestScore = bestScore;
	}

	public void setWeightMatrix(List<Matrix<Construct3, String>> weightMatrix) {
		this.weightMatrix = weightMatrix;
	}

	public void setMatrixSummary(List<Matrix<Construct3, String>> matrixSummary) {
		this.matrixSummary = matrixSummary;
	}

	public List<Matrix<Construct3, String>> getSegmentRSquares() {
		return segmentRSquares;
	}

	public void setSegmentRSquares(List<Matrix<Construct3, String>> segmentRSquares) {
		this.segmentRSquares = segmentRSquares;
	}

	public List<Matrix<Construct3, String>> getSegmentIntercepts() {
		return segmentIntercepts;
	}

	public List<Matrix<Construct3, String>> getSegmentResidualVariances() {
		return segmentResidualVariances;
	}

	public void setMagicIndicatorsByKey(Matrix<Construct3, String> magicIndicatorsByKey) {
		this.magicIndicatorsByKey = magicIndicatorsByKey;
	}

	public List<Matrix<Construct3, Construct3>> getSegmentPathCoefficients() {
		return segmentPathCoefficients;
	}

	public void setSegmentPathCoefficients(List<Matrix<Construct3, Construct3>> segmentPathCoefficients) {
		this.segmentPathCoefficients = segmentPathCoefficients;
	}

	public List<Matrix<Construct3, Construct3>> getSegmentTotalEffects() {
		return segmentTotalEffects;
	}

	public void setSegmentTotalEffects(List<Matrix<Construct3, Construct3>> segmentTotalEffects) {
		this.segmentTotalEffects = segmentTotalEffects;
	}

	public List<Matrix<Construct3, Construct3>> getSegmentIndirectEffects() {
		return segmentIndirectEffects;
	}

	public void setSegmentIndirectEffects(List<Matrix<Construct3, Construct3>> segmentIndirectEffects) {
		this.segmentIndirectEffects = segmentIndirectEffects;
	}

	public Matrix getCombinedPathCoefficients() {
		return combinedPathCoefficients;
	}

	public void setCombinedPathCoefficients(Matrix combinedPathCoefficients) {
		this.combinedPathCoefficients = combinedPathCoefficients;
	}

	public Matrix getCombinedTotalEffects() {
		return combinedTotalEffects;
	}

	public void setCombinedTotalEffects(Matrix combinedTotalEffects) {
		this.combinedTotalEffects = combinedTotalEffects;
	}

	public Matrix getCombinedIndirectEffects() {
		return combinedIndirectEffects;
	}

	public void setCombinedIndirectEffects(Matrix combinedIndirectEffects) {
		this.combinedIndirectEffects = combinedIndirectEffects;
	}

	public void setSegmentWeights(Matrix segmentWeights) {
		this.segmentWeights = segmentWeights;
	}

	public Matrix getStandardizedData() {
		return standardizedData;
	}

	public Matrix getLatentVariableScores() {
		return latentVariableScores;
	}

	public Matrix getInitialPartition() {
		return initialPartition;
	}

	public List<Construct3> getEndogenousVariables() {
		return endogenousVariables;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public void setServerSettings(LicenseServerSettings serverSettings) {
		this.serverSettings = serverSettings;
	}
}
