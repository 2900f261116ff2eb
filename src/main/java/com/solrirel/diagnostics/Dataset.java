/*
 * Hands the data of one regression model to the DataModel base, which gets the data table as its
 * primary table along with all of its rows. The dependent and independent variables are kept as
 * column labels. The index methods look them up in the primary table on every call. buildDataset
 * makes a sibling over another table with the same predictors, and getOffsetColumn gives a fixed
 * label for an intercept column.
 */
package com.solrirel.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.core.SeedGenerator;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.MagicIndicator;
import com.solrirel.licensing9.Translation;

/**
 * The data of a regression model (multiple and logistic regression, NCA): one row per case and
 * one column per variable, with the dependent variable and the independent variables named.
 */
public class Dataset extends DataModel {

	private final Construct2 dependentVariable;
	private final List<Construct2> independentVariables;

	public Dataset(Matrix<String, Construct2> dataTable, Construct2 dependentVariable,
			List<Construct2> independentVariables, Map<SeedType, SeedGenerator> seedGenerators) {
		this(dataTable, dependentVariable, independentVariables, seedGenerators, null);
	}

	/** With the weighting column: one weight per case of the data table (null: unweighted). */
	public Dataset(Matrix<String, Construct2> dataTable, Construct2 dependentVariable,
			List<Construct2> independentVariables, Map<SeedType, SeedGenerator> seedGenerators, Matrix<String, String> weights) {
		// The base receives the whole table's rows, the weights and the seed generators; every
		// other argument is null or an empty list.
		super(dataTable, null, null, dataTable.rows(), weights, null, null, seedGenerators, null, List.of());
		this.dependentVariable = dependentVariable;
		// List.copyOf makes an unmodifiable copy, so later changes to the caller's list never
		// reach the model; it throws on a null list or a null element.
		this.independentVariables = List.copyOf(independentVariables);
	}

	/** One row per case and one column per variable of the model. */
	public Matrix<String, Construct2> getDataTable() {
		return getPrimaryTable();
	}

	public Construct2 getDependentVariable() {
		return dependentVariable;
	}

	public List<Construct2> getIndependentVariables() {
		return independentVariables;
	}

	/** The data table's column of the dependent variable, as a one-element index array. */
	public int[] getResponseColumn() {
		// Looked up on each call; e.g. with columns [x1, x2, y] and y as dependent variable this
		// gives {2}.
		return new int[] { getPrimaryTable().columnIndex(dependentVariable) };
	}

	/** The data table's columns of the independent variables, in their order. */
	public int[] getPredictorColumns() {
		// Keeps the list's order, not the table's: independent [x2, x1] over columns [x1, x2, y]
		// give {1, 0}.
		return independentVariables.stream().mapToInt(getPrimaryTable()::columnIndex).toArray();
	}

	/** The labels of the independent variables followed by the dependent variable. */
	public List<Construct2> getVariables() {
		// A new mutable list on each call, so callers may change it without touching the model.
		List<Construct2> variables = new ArrayList<>(independentVariables);
		variables.add(dependentVariable);
		return variables;
	}

	/** The dependent variable's column of the data table, as a one-column matrix. */
	public Matrix<String, Construct2> getTargets() {
		// Reuses getResponseColumn, so the only column kept is the dependent variable's.
		return getPrimaryTable().selectColumns(getResponseColumn());
	}

	/**
	 * A data set over another data table with the same variables, the outcome being the column of
	 * the targets (e.g. a table whose outcome column was permuted).
	 */
	public Dataset buildDataset(Matrix<String, Construct2> dataTable, Matrix<String, Construct2> targets) {
		// The new outcome is the first column key of targets and the independent variables are the
		// same list; the new data set has no weights, since the four-argument constructor passes
		// null.
		return new Dataset(dataTable, targets.getColumnKey(0), independentVariables, getMagicIndicatorsByKey());
	}

	/**
	 * The constant term of a regression: the column of ones that a design matrix gets for the
	 * intercept, labelled as the intercept.
	 */
	public Construct2 getOffsetColumn() {
		// A new label object on each call, but always with the same id, so intercept labels from
		// different calls share one identity.
		return MagicIndicator.builder().setId(INTERCEPT_ID)
				.setCaption(Translation.MultipleRegressionAlgorithm_intercept.translation()).build();
	}

	/**
	 * A name-based UUID, so the intercept id is the same on every run.
	 */
	private static final UUID INTERCEPT_ID = UUID.nameUUIDFromBytes("intercept".getBytes());
}
