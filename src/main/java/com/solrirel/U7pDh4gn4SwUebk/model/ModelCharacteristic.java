package com.solrirel.U7pDh4gn4SwUebk.model;

/**
 * Traits of a model element type, see {@link com.solrirel.api.model.ModelElementType#hasCharacteristic}.
 */
public enum ModelCharacteristic {
	/** A latent variable or construct. */
	LV,
	/** A manifest variable (indicator). */
	MV,
	/** An error term of a CB-SEM model. */
	ERROR_TERM,
	/** The dependent variable of a regression model. */
	DEPENDENT,
	/** An independent variable or intercept of a regression model. */
	INDEPENDENT,
	/** Nodes of this type may own children that move along with them. */
	MAY_HAVE_MOVABLE_CHILDREN,
	/** Moves along with the latent variable it belongs to. */
	MOVE_WITH_LV,
	/** Moves along with the manifest variable it belongs to. */
	MOVE_WITH_MV,
	/** Moves along with the dependent variable it belongs to. */
	MOVE_WITH_DEPENDENT,
	/** The indicators of the node can be folded in. */
	FOLDABLE,
	/** Hidden when its latent variable is folded. */
	FOLD_WITH_LV,
	/** Hidden when its manifest variable is folded. */
	FOLD_WITH_MV,
	/** The node carries an external label. */
	EXTERNAL_LABEL,
	/** The direction of the connection may be inverted. */
	INVERTABLE_CONNECTION,
	/** The connection ends at another connection. */
	REFERENCES_OTHER_CONNECTIONS,
	/** The connection is drawn faded. */
	FADED_CONNECTION,
	/** The connection takes start values. */
	USES_START_VALUES,
	/** The connection takes constraints. */
	USES_CONSTRAINTS,
	/** The measurement mode (reflective / formative) can be switched. */
	MAY_SWITCH_MEASUREMENT_MODE,
	/** The label in the report is fixed. */
	STATIC_REPORT_LABEL,
	/** The label in the model is fixed. */
	STATIC_MODEL_LABEL,
	/** Becomes a latent variable of the calculation model. */
	CALCULATION_MODEL_LV,
	/** Becomes a manifest variable of the calculation model. */
	CALCULATION_MODEL_MV,
	/** Becomes a control variable of the calculation model. */
	CALCULATION_MODEL_CV,
	/** Becomes an error term of the calculation model. */
	CALCULATION_MODEL_ERROR_TERM;
}
