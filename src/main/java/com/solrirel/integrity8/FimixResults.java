package com.solrirel.integrity8;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.MatrixOps;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of bootstrapping a multiple regression, for the unstandardized coefficients (the
 * paths), the standardized coefficients (the total effects), the variance inflation factors (the
 * outer loadings), R² and adjusted R² each: the samples (one row per sample), the statistics
 * table (original, mean, standard deviation, t, p), the confidence intervals and the bias-corrected
 * ones; and for the coefficients their original values, biases and p values.
 */
@Getter
@Setter
public class FimixResults implements IndicatorModel {

	private Dataset dataset;

	private Matrix<String, Construct2> pathMeans;
	private Matrix<Construct2, String> pathRows;
	private Matrix<Construct2, String> pathCells;
	private BootstrapResult<Construct2, Construct2> pathSamples;
	private Matrix<Construct2, String> pathFiltered;
	private Matrix<Construct2, Construct2> pathBiases;
	private Matrix<Construct2, Construct2> pathPValues;
	private Matrix<Construct2, Construct2> pathOriginal;

	private Matrix<String, Construct2> totalMeans;
	private Matrix<Construct2, String> totalRows;
	private Matrix<Construct2, String> totalCells;
	private BootstrapResult<Construct2, Construct2> totalSamples;
	private Matrix<Construct2, String> totalFiltered;
	private Matrix<Construct2, Construct2> totalBiases;
	private Matrix<Construct2, Construct2> totalPValues;
	private Matrix<Construct2, Construct2> totalOriginal;

	private Matrix<String, String> rSquareMeans;
	private Matrix<String, String> rSquareRows;
	private Matrix<String, String> rSquareCells;
	private BootstrapResult<String, Construct2> rSquareSamples;
	private Matrix<String, String> rSquareFiltered;

	private Matrix<String, String> rSquareAdjustedMeans;
	private Matrix<String, String> rSquareAdjustedRows;
	private Matrix<String, String> rSquareAdjustedCells;
	private BootstrapResult<String, Construct2> rSquareAdjustedSamples;
	private Matrix<String, String> rSquareAdjustedFiltered;

	private Matrix<String, Construct2> outerLoadingMeans;
	private Matrix<Construct2, String> outerLoadingRows;
	private Matrix<Construct2, String> outerLoadingCells;
	private BootstrapResult<Construct2, String> outerLoadingSamples;
	private Matrix<Construct2, String> outerLoadingFiltered;

	// ------------------------------------------------ under the names of the report

	/** The unstandardized coefficients of every sample. */
	public Matrix<String, Construct2> unstandardizedCoefficients() {
		return pathMeans;
	}

	public Matrix<String, Construct2> standardizedCoefficients() {
		return totalMeans;
	}

	/** The variance inflation factors of every sample. */
	public Matrix<String, Construct2> vif() {
		return outerLoadingMeans;
	}

	/** Original, mean, standard deviation, t and p value of each unstandardized coefficient. */
	public Matrix<Construct2, String> unstandardizedValue() {
		return pathFiltered;
	}

	/** The confidence intervals of the unstandardized coefficients. */
	public Matrix<Construct2, String> unstandardizedLower() {
		return pathRows;
	}

	/** The bias-corrected confidence intervals of the unstandardized coefficients. */
	public Matrix<Construct2, String> unstandardizedUpper() {
		return pathCells;
	}

	public Matrix<Construct2, String> standardizedValue() {
		return totalFiltered;
	}

	public Matrix<Construct2, String> standardizedLower() {
		return totalRows;
	}

	public Matrix<Construct2, String> standardizedUpper() {
		return totalCells;
	}

	public Matrix<String, String> rSquareValue() {
		return rSquareFiltered;
	}

	public Matrix<String, String> rSquareLower() {
		return rSquareRows;
	}

	public Matrix<String, String> rSquareUpper() {
		return rSquareCells;
	}

	public Matrix<String, String> adjustedRSquareValue() {
		return rSquareAdjustedFiltered;
	}

	public Matrix<String, String> adjustedRSquareLower() {
		return rSquareAdjustedRows;
	}

	public Matrix<String, String> adjustedRSquareUpper() {
		return rSquareAdjustedCells;
	}

	public Matrix<Construct2, String> vifValue() {
		return outerLoadingFiltered;
	}

	public Matrix<Construct2, String> vifLower() {
		return outerLoadingRows;
	}

	public Matrix<Construct2, String> vifUpper() {
		return outerLoadingCells;
	}

	public Matrix<Construct2, Construct2> unstandardizedPathCoefficients() {
		return pathOriginal;
	}

	public Matrix<Construct2, Construct2> unstandardizedPValues() {
		return pathPValues;
	}

	/** |original| over the standard deviation of the samples, per unstandardized coefficient. */
	public Matrix<Construct2, Construct2> unstandardizedTValues() {
		return MatrixOps.tStatistics(pathOriginal, pathSamples.getStandardDeviations());
	}

	public Matrix<Construct2, Construct2> standardizedPathCoefficients() {
		return totalOriginal;
	}

	public Matrix<Construct2, Construct2> standardizedPValues() {
		return totalPValues;
	}

	public Matrix<Construct2, Construct2> standardizedTValues() {
		return MatrixOps.tStatistics(totalOriginal, totalSamples.getStandardDeviations());
	}
}
