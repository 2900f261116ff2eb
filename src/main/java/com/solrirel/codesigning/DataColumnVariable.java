/*
 * Models a manifest variable bound to a data column by holding the column object, a column name
 * and an availability flag. The two-argument constructor links it into the model with a connection
 * from a latent variable to itself. isColumnAvailable reports the same flag as isAvailable.
 */
package com.solrirel.codesigning;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.constructs.ManifestConstruct;
import com.solrirel.license6.Construct2;

/**
 * A manifest variable that is read in from a data column.
 */
final class DataColumnVariable extends ConnectionEndpoint implements ManifestConstruct {

	public static final String DATA_COLUMN_KEY = "ManifestVariable.DataColumn";
	public static final String DATA_COLUMN_AVAILABLE_KEY = "ManifestVariable.DataColumnAvailable";

	private Construct2 dataColumn;
	private String columnName;

	/**
	 * Starts true, so a variable counts as available until setAvailable(false) is called.
	 */
	private boolean available = true;

	DataColumnVariable() {
		super(com.solrirel.api.model.ModelElementType.STANDARD_MANIFEST_VARIABLE);
	}

	DataColumnVariable(String name, LatentVariable latentVariable) {
		super(com.solrirel.api.model.ModelElementType.STANDARD_MANIFEST_VARIABLE);
		// The connection runs from the latent variable as source to this variable as target, and
		// connect() is called only after both ends are set.
		Connection connection = new Connection();
		connection.setSource(latentVariable);
		connection.setTarget(this);
		connection.connect();
		// The given name serves as both the shown caption and the column name.
		setCaption(name);
		setColumnName(name);
		// Hidden while the latent variable is folded, shown otherwise.
		setVisible(!latentVariable.isFolded());
	}

	/**
	 * Sets whether or not the column for this manifest variable is
	 * currently available.
	 */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * @see #setAvailable(boolean)
	 */
	public boolean isAvailable() {
		return available;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public ModelElementType getModelType() {
		return com.solrirel.api.model.ModelElementType.STANDARD_MANIFEST_VARIABLE;
	}

	public Construct2 getDataColumn() {
		return dataColumn;
	}

	public void setDataColumn(Construct2 dataColumn) {
		this.dataColumn = dataColumn;
	}

	public boolean isColumnAvailable() {
		return isAvailable();
	}


}
