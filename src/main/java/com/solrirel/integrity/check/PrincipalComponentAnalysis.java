package com.solrirel.integrity.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.api.preferences.ChartType;
import com.solrirel.licensing4.AxisOptions;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.licensing4.LineSeriesStyle;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.EigenSolver;
import com.solrirel.core.EigenSolver.EigenException;
import com.solrirel.core.MatrixOps;
import com.solrirel.license6.ModelError;

/**
 * Classic PCA (non-iterative); 
 * computes KMO, scree plot, component weights, eigenvalues,
 * variance proportion and cumulative.
 */
public class PrincipalComponentAnalysis<R, C> {

	private double[] eigenvalues;
	private Matrix<R, C> data;
	private Matrix<R, String> components;
	private List<String> componentNames;

	public PrincipalComponentAnalysis(Matrix<R, C> data) {
		this.data = data;
		// Component names must exist before decompose(), which uses them as the eigenvector column
		// labels; one name per row, so the data is expected to be a square matrix.
		this.componentNames = createComponentNames(data.rows());

		decompose();
	}

	private void decompose() {
		try {
			EigenSolver<R, C> es = new EigenSolver<>(data);
			components = new Matrix<>(data.getRowKeys(), componentNames, es.getEigenvectors().values());
			eigenvalues = es.getRealEigenvalues();
		} catch (EigenException e) {
			// A failed eigen decomposition is reported as a singular-matrix model error.
			ModelError.SINGULAR_MATRIX.throwError();
		}

	}

	/**
	 * Matrix of size variables x components, containing the component weights
	 */
	public Matrix<R, String> getComponentWeights() {
		// Sets the title on the stored matrix and returns that same instance, not a copy.
		components.setTitle(Translation.PcaAlgorithm_component_weights);
		return components;
	}

	/**
	 * Table of size components x 3 containing each component's eigenvalue, its
	 * proportion of the total variance and the cumulative proportion
	 */
	public Matrix<String, String> getEigenvalueTable() {
		List<String> column = new ArrayList<>();
		column.add(Translation.PcaAlgorithm_eigenvalue.translation());
		column.add(Translation.PcaAlgorithm_variance_proportion.translation());
		column.add(Translation.PcaAlgorithm_variance_cumulative.translation());

		Matrix<String, String> m = new Matrix<>(componentNames, column);
		double sum = Arrays.stream(eigenvalues).sum();
		double cumulative = 0;

		for (int i = 0; i < eigenvalues.length; i++) {
			// Share of the eigenvalue total, e.g. eigenvalues 2, 1, 1 give 0.5, 0.25, 0.25 and
			// cumulative 0.5, 0.75, 1.0.
			double proportion = eigenvalues[i] / sum;
			cumulative += proportion;

			m.set(i, 0, eigenvalues[i]);
			m.set(i, 1, proportion);
			m.set(i, 2, cumulative);
		}
		m.setTitle(Translation.PcaAlgorithm_component_eigenvalues);

		return m;
	}

	/**
	 * Component-variable unrotated loading matrix: the eigenvectors scaled by the
	 * square-root of their corresponding eigenvalues.
	 */
	public Matrix<R, String> getUnrotatedLoadings() {
		// Principal Component Analysis method
		double[] sqrt = Arrays.stream(eigenvalues).map(Math::sqrt).toArray();
		// Scales column k by the square root of eigenvalue k, e.g. eigenvalue 4 doubles that
		// column.
		Matrix<String, String> scale = new Matrix<>(componentNames, componentNames);
		for (int i = 0; i < sqrt.length; i++)
			scale.set(i, i, sqrt[i]);
		Matrix<R, String> m = components.multiply(scale);

		m.setTitle(Translation.PcaAlgorithm_component_loadings_unrotated);
		return m;
	}

	/**
	 * One-vs-all KMO statistics vector. Each component of the vector measures how
	 * well the corresponding variable in the dataset is explained by the rest of
	 * the variables in the set.
	 * 
	 * @return vector of size variables x 1 containing the MSA statistic for each
	 *         variable.
	 */
	public Matrix<R, String> computeKmo() {
		Matrix<R, C> antiImage = computeAntiImage();
		int n = data.rows();
		Matrix<R, String> msa = new Matrix<R, String>(data.getRowKeys(), List.of(Translation.PcaAlgorithm_msa.translation()));

		for (int i = 0; i < n; i++) {
			double r = 0;
			double q = 0;
			for (int j = 0; j < n; j++) {
				// The diagonal is skipped, so only correlations with other variables count.
				if (i != j) {
					double _r = data.get(i, j);
					double _q = antiImage.get(i, j);
					_r *= _r;
					_q *= _q;

					r += _r;
					q += _q;
				}
			}

			// Ratio stays in [0, 1]: r = 0.8 and q = 0.2 give 0.8. A single variable gives 0/0,
			// which is NaN.
			msa.set(i, 0, (r / (r + q)));
		}
		msa.setTitle(Translation.PcaAlgorithm_kmo_statistics);
		return msa;
	}

	/**
	 * Partial correlations from the inverse: -inv(i,j) / sqrt(inv(i,i) * inv(j,j)), with the
	 * diagonal fixed at 1. The data must be invertible.
	 */
	private Matrix<R, C> computeAntiImage() {

		Matrix<R, C> anti = new Matrix<>(data.getRowKeys(), data.getColumnKeys());
		int n = data.rows();

		Matrix<C, R> inv = data.inverse();

		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i == j)
					anti.set(i, j, 1.0);
				else
					anti.set(i, j, -inv.get(i, j) / Math.sqrt(inv.get(i, i) * inv.get(j, j)));
			}
		}
		return anti;
	}

	private List<String> createComponentNames(int num) {
		List<String> entries = new ArrayList<>();
		// Names are 1-based: "Component 1" up to "Component n".
		for (int i = 1; i <= num; i++)
			entries.add(Translation.PcaAlgorithm_component.translation() + " " + i);
		return entries;
	}

	public ChartBuilder createScreePlot() {
		double n = eigenvalues.length;
		DataPoint[] data = new DataPoint[eigenvalues.length];
		for (int i = 0; i < eigenvalues.length; i++)
			data[i] = new DataPoint(i + 1, eigenvalues[i]);

		return ChartBuilder.builder()
				.type(ChartType.X_VS_Y)
				.title(Translation.PcaAlgorithm_scree_plot)
				.subtitle(Translation.PcaAlgorithm_scree_plot)
				.xAxis(new AxisOptions("Component", 0.0, n + 1).configure(true, true))
				.yAxis(new AxisOptions(Translation.PcaAlgorithm_eigenvalue.translation(), 0.0, Math.ceil(eigenvalues[0]))
						.configure(true, true))
				.addSeries(LineSeriesStyle.create(Translation.PcaAlgorithm_data.translation(), data)
						.withShowSymbols(true)
						.withThicknessAndColor(2, "#6680e6"))
				.addSeries(LineSeriesStyle.create(Translation.PcaAlgorithm_threshold.translation(),
						new DataPoint(0.0, 1.0), new DataPoint(n + 1, 1.0))
						.withThicknessAndColor(2, "#669966"))
				.withLegend()
				.build();
	}
}
