/*
 * Collects one labelled matrix per bootstrap sample into a cell-by-sample table, then sums up each
 * cell over its filled slots. Callers size it from a template, write samples with setSample in any
 * order, and may drop failed samples with removeSamples before asking for means and standard
 * deviations.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.Arrays;
import java.util.List;

/**
 * The values one statistic (a labelled matrix) takes over the bootstrap samples. Each sample is
 * written into its own slot; a slot never written stays NaN and is left out of the mean and the
 * standard deviation.
 */
public class BootstrapResult<R, C> {

	private final List<R> rowKeys;
	private final List<C> columnKeys;
	private final int samples;
	/** values[cell][sample], cells column-major as in {@link Matrix}. */
	private final double[][] values;

	/** Room for the given number of samples of a matrix shaped and labelled like the template. */
	public BootstrapResult(Matrix<R, C> template, int samples) {
		this(template.getRowKeys(), template.getColumnKeys(), samples);
	}

	public BootstrapResult(List<R> rowKeys, List<C> columnKeys, int samples) {
		// List.copyOf rejects null elements, so every row and column label must be set; the lists
		// of nulls an unlabelled template returns would throw.
		this.rowKeys = List.copyOf(rowKeys);
		this.columnKeys = List.copyOf(columnKeys);
		this.samples = samples;
		// Cells follow the matrix's column-major order, so a sample's values array copies straight
		// across by cell index.
		this.values = new double[rowKeys.size() * columnKeys.size()][samples];
		for (double[] cell : values)
			Arrays.fill(cell, Double.NaN);
	}

	/** Stores one sample's matrix, which must have this result's shape, in the given slot. */
	public void setSample(Matrix<R, C> sample, int index) {
		if (sample.rows() != rowKeys.size() || sample.columns() != columnKeys.size())
			throw new IllegalArgumentException("sample is " + sample.rows() + "x" + sample.columns() + ", expected "
					+ rowKeys.size() + "x" + columnKeys.size());
		double[] data = sample.values();
		// An index outside 0 to samples - 1 throws ArrayIndexOutOfBoundsException; writing a slot
		// twice keeps the later sample.
		for (int cell = 0; cell < values.length; cell++)
			values[cell][index] = data[cell];
	}

	public int getSamples() {
		return samples;
	}

	/** The row labels. */
	public List<R> getLabels() {
		return rowKeys;
	}

	/** The column labels. */
	public List<C> getColumnKeys() {
		return columnKeys;
	}

	public double getSampleValue(int row, int column, int sample) {
		// An unwritten slot reads as NaN.
		return values[cell(row, column)][sample];
	}

	/** A copy of the cell's values over all samples, in sample order. */
	public double[] getSampleValues(int row, int column) {
		return values[cell(row, column)].clone();
	}

	/** The mean over the recorded samples of each cell. */
	public Matrix<R, C> getMean() {
		// A cell with no recorded sample gets 0 / 0, which is NaN.
		Matrix<R, C> result = new Matrix<>(rowKeys, columnKeys);
		double[] data = result.values();
		for (int cell = 0; cell < values.length; cell++)
			data[cell] = mean(values[cell]);
		return result;
	}

	/** The standard deviation (divisor n - 1) over the recorded samples of each cell. */
	public Matrix<R, C> getStandardDeviations() {
		Matrix<R, C> result = new Matrix<>(rowKeys, columnKeys);
		double[] data = result.values();
		for (int cell = 0; cell < values.length; cell++) {
			double mean = mean(values[cell]);
			double ss = 0;
			int n = 0;
			for (double v : values[cell]) {
				if (Double.isNaN(v))
					continue;
				ss += (v - mean) * (v - mean);
				n++;
			}
			// Example: samples 1, 3 and NaN give mean 2, ss = 2 and n = 2, so the deviation is
			// sqrt(2 / 1), about 1.414; a single recorded sample gives 0 / 0, NaN.
			data[cell] = Math.sqrt(ss / (n - 1));
		}
		return result;
	}

	private static double mean(double[] cell) {
		double sum = 0;
		int n = 0;
		for (double v : cell) {
			if (Double.isNaN(v))
				continue;
			sum += v;
			n++;
		}
		return sum / n;
	}

	private int cell(int row, int column) {
		// Same column-major order as Matrix: with 3 rows, row 1 and column 2 is cell 7.
		return row + column * rowKeys.size();
	}

	/** A copy without the samples at the given indices (failed samples); the others keep their order. */
	public BootstrapResult<R, C> removeSamples(java.util.Set<Integer> indices) {
		// The kept count sizes the new table first. Example: five samples without {1, 3} keep
		// slots 0, 2 and 4 as 0, 1 and 2; indices outside the range are ignored.
		int kept = 0;
		for (int sample = 0; sample < samples; sample++)
			if (!indices.contains(sample))
				kept++;
		BootstrapResult<R, C> result = new BootstrapResult<>(rowKeys, columnKeys, kept);
		for (int cell = 0; cell < values.length; cell++) {
			int to = 0;
			for (int sample = 0; sample < samples; sample++)
				if (!indices.contains(sample))
					result.values[cell][to++] = values[cell][sample];
		}
		return result;
	}
}
