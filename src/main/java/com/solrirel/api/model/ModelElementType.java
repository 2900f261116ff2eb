package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;
import com.solrirel.ui.dialog.BaseDialog;
import com.solrirel.ui.dialog.ConstraintStartEditor;
import com.solrirel.ui.dialog.ConstructEditor;
import com.solrirel.ui.dialog.IndicatorApproachSetting;
import com.solrirel.ui.dialog.VarianceDialog;
import com.solrirel.ui.dialog.MeasurementModelSection;
import com.solrirel.ui.dialog.ModelSorter;
import com.solrirel.ui.dialog.NoOpSection;
import com.solrirel.ui.dialog.NoOpSettingBase;
import com.solrirel.ui.dialog.ParameterEditDialog;
import com.solrirel.ui.dialog.SimpleConfigurationDialog;
import com.solrirel.ui.dialog.PostitDialog;
import com.solrirel.ui.dialog.ResetValueDialog;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;

import java.util.Arrays;
import java.util.Optional;

/**
 * All the possible element types of the different models
 */
public enum ModelElementType implements Settings {
	@Deprecated
	MODERATING_EFFECT(true,
			null),
	@Deprecated
	GENERIC_MANIFEST_VARIABLE(true,
			null),
	/**
	 * The root of a measurement model
	 */
	ROOT(false,
			null),
	DONGLE(true,
			null),
	/**
	 * The latent variable of a measurement model
	 */
	LATENT_VARIABLE(true,
			MeasurementModelSection.class,ModelCharacteristic.LV,ModelCharacteristic.CALCULATION_MODEL_LV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN,ModelCharacteristic.MAY_SWITCH_MEASUREMENT_MODE,ModelCharacteristic.FOLDABLE,ModelCharacteristic.EXTERNAL_LABEL),
	/**
	 * a quadratic effect of a latent variable
	 */
	QUADRATIC_EFFECT(true,
			ResetValueDialog.class,ModelCharacteristic.LV,ModelCharacteristic.STATIC_REPORT_LABEL),
	/**
	 * a Gaussian copula to a latent variable
	 */
	GAUSSIAN_COPULA(true,
			ModelSorter.class,ModelCharacteristic.LV,ModelCharacteristic.STATIC_REPORT_LABEL),
	/**
	 * A manifest variable that belongs to a latent variable
	 */
	STANDARD_MANIFEST_VARIABLE(true,
			SimpleConfigurationDialog.class,ModelCharacteristic.MV,ModelCharacteristic.CALCULATION_MODEL_MV,ModelCharacteristic.MOVE_WITH_LV,ModelCharacteristic.FOLD_WITH_LV),
	/**
	 * An annotation of an element of the model
	 */
	POSTIT(true,
			PostitDialog.class),
	/**
	 * The connection between two latent variables of a measurement model
	 */
	CONNECTION_BETWEEN_LV_AND_LV(true,
			null,ModelCharacteristic.INVERTABLE_CONNECTION),
	/**
	 * This is counted as a connection type because of its name. It has no edit dialog, so
	 * hasSettings returns false.
	 */
	CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION(true,
			null,ModelCharacteristic.REFERENCES_OTHER_CONNECTIONS),
	/**
	 * The connection for moderation with the pls algorithm
	 */
	CONNECTION_FOR_PLS_MODERATION(true,
			null,ModelCharacteristic.REFERENCES_OTHER_CONNECTIONS),
	/**
	 * The connection for moderation with the gsca algorithm
	 */
	CONNECTION_FOR_GSCA_MODERATION(true,
			null,ModelCharacteristic.REFERENCES_OTHER_CONNECTIONS),
	CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION(true,
			null,ModelCharacteristic.REFERENCES_OTHER_CONNECTIONS),
	/**
	 * The connection between a latent variable and a manifest variable of a measurement model
	 */
	CONNECTION_BETWEEN_LV_AND_MV(false,
			null),
	/**
	 * The connection between two process latent variables
	 */
	CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV(true,
			null,ModelCharacteristic.INVERTABLE_CONNECTION),
	/**
	 * The connection between a process latent variable and a control variable
	 */
	CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV(true,
			null,ModelCharacteristic.FADED_CONNECTION),
	/**
	 * As with the other connections that carry REFERENCES_OTHER_CONNECTIONS, this has no edit
	 * dialog and no description, so getDescription throws.
	 */
	CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION(true,
			null,ModelCharacteristic.REFERENCES_OTHER_CONNECTIONS),
	/**
	 * The connection for moderation with the process analysis model
	 */
	CONNECTION_FOR_PROCESS_MODERATION(true,
			null,ModelCharacteristic.REFERENCES_OTHER_CONNECTIONS),
	/**
	 * The connection between a latent variable and a manifest variable of a process model
	 */
	CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV(false,
			null),
	/**
	 * The connection between a control variable and a manifest variable of a process model
	 */
	CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV(false,
			null),
	/**
	 * The intercept node for the regression like structural equation models
	 */
	REGRESSION_INTERCEPT(true,
			NoOpSection.class,ModelCharacteristic.INDEPENDENT,ModelCharacteristic.CALCULATION_MODEL_MV,ModelCharacteristic.MOVE_WITH_DEPENDENT),
	/**
	 * The independent variable for the regression like structural equation models
	 */
	REGRESSION_INDEPENDENT_VARIABLE(true,
			NoOpSection.class,ModelCharacteristic.INDEPENDENT,ModelCharacteristic.CALCULATION_MODEL_MV,ModelCharacteristic.MOVE_WITH_DEPENDENT),
	/**
	 * The dependent variable or construct for the regression like structural equation models
	 */
	REGRESSION_DEPENDENT_VARIABLE(true,
			NoOpSection.class,ModelCharacteristic.DEPENDENT,ModelCharacteristic.CALCULATION_MODEL_MV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN),
	/**
	 * The connection between a dependent variable and an independent variable for the regression like structural equation models
	 */
	CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE(false,
			null),
	/**
	 * The connection between a dependent variable and an intercept for the regression like structural equation models
	 */
	CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT(false,
			null),
	/**
	 * The control variable for the moderator , mediator analysis
	 */
	PROCESS_MODEL_CONTROL_VARIABLE(true,
			SimpleConfigurationDialog.class,ModelCharacteristic.LV,ModelCharacteristic.CALCULATION_MODEL_CV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN,ModelCharacteristic.FOLDABLE,ModelCharacteristic.EXTERNAL_LABEL),
	/**
	 * The latent variable node for the process model
	 */
	PROCESS_MODEL_LATENT_VARIABLE(true,
			NoOpSettingBase.class,ModelCharacteristic.LV,ModelCharacteristic.CALCULATION_MODEL_LV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN,ModelCharacteristic.FOLDABLE,ModelCharacteristic.EXTERNAL_LABEL),
	/**
	 * the quadratic effect node for the process model
	 */
	PROCESS_MODEL_QUADRATIC_EFFECT(true,
			SimpleConfigurationDialog.class,ModelCharacteristic.LV,ModelCharacteristic.CALCULATION_MODEL_LV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN,ModelCharacteristic.STATIC_REPORT_LABEL),
	/**
	 * The manifest variable of a latent variable of the mediator moderator construct
	 */
	PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE(true,
			SimpleConfigurationDialog.class,ModelCharacteristic.MV,ModelCharacteristic.CALCULATION_MODEL_MV,ModelCharacteristic.MOVE_WITH_LV,ModelCharacteristic.FOLD_WITH_LV),
	/**
	 * The latent variable of a CB-SEM model
	 */
	CBSEM_LATENT_VARIABLE(true,
			ParameterEditDialog.class,ModelCharacteristic.LV,ModelCharacteristic.CALCULATION_MODEL_LV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN,ModelCharacteristic.MAY_SWITCH_MEASUREMENT_MODE,ModelCharacteristic.FOLDABLE,ModelCharacteristic.EXTERNAL_LABEL),
	/**
	 * The error term in a CB-SEM model
	 */
	CBSEM_ERROR_TERM(true,
			ConstructEditor.class,ModelCharacteristic.ERROR_TERM,ModelCharacteristic.CALCULATION_MODEL_ERROR_TERM,ModelCharacteristic.MOVE_WITH_MV,ModelCharacteristic.MOVE_WITH_LV,ModelCharacteristic.FOLD_WITH_MV,ModelCharacteristic.STATIC_MODEL_LABEL,ModelCharacteristic.STATIC_REPORT_LABEL),
	/**
	 * The manifest variable of a latent variable for a CB-SEM model
	 */
	CBSEM_STANDARD_MANIFEST_VARIABLE(true,
			VarianceDialog.class,ModelCharacteristic.MV,ModelCharacteristic.CALCULATION_MODEL_MV,ModelCharacteristic.MOVE_WITH_LV,ModelCharacteristic.FOLD_WITH_LV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN),
	/**
	 * The connection for moderation in a CB-SEM model
	 */
	CBSEM_CONNECTION_FOR_MODERATION(true,
			IndicatorApproachSetting.class,ModelCharacteristic.REFERENCES_OTHER_CONNECTIONS),
	/**
	 * The connection between two latent variables
	 */
	CBSEM_CONNECTION_BETWEEN_LV_AND_LV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The connection between a latent variable and a manifest variable of a CB-SEM model 
	 */
	CBSEM_CONNECTION_BETWEEN_LV_AND_MV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The connection between two manifest variables
	 */
	CBSEM_CONNECTION_BETWEEN_MV_AND_MV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The connection between a manifest variable and an error term
	 */
	CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM(true,
			ConstraintStartEditor.class),
	/**
	 * The connection between a latent variable an error term
	 */
	CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM(true,
			ConstraintStartEditor.class),
	/**
	 * The correlation connection between two latent variables
	 */
	CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The correlation connection between a latent variable and a manifest variable
	 */
	CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The correlation between two manifest variables
	 */
	CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The correlation between two error terms
	 */
	CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The correlation between an error term and a latent variable
	 */
	CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The correlation between an error term and an manifest variable
	 */
	CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION,ModelCharacteristic.USES_CONSTRAINTS,ModelCharacteristic.USES_START_VALUES),
	/**
	 * The latent variable for a GSCA model
	 */
	GSCA_LATENT_VARIABLE(true,
			ParameterEditDialog.class,ModelCharacteristic.LV,ModelCharacteristic.CALCULATION_MODEL_LV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN,ModelCharacteristic.MAY_SWITCH_MEASUREMENT_MODE,ModelCharacteristic.FOLDABLE,ModelCharacteristic.EXTERNAL_LABEL),
	/**
	 * The manifest variable of a latent variable for a GSCA model
	 */
	GSCA_STANDARD_MANIFEST_VARIABLE(true,
			VarianceDialog.class,ModelCharacteristic.MV,ModelCharacteristic.CALCULATION_MODEL_MV,ModelCharacteristic.MOVE_WITH_LV,ModelCharacteristic.FOLD_WITH_LV,ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN),
	/**
	 * The connection between two latent variables of a GSCA model
	 */
	GSCA_CONNECTION_BETWEEN_LV_AND_LV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION),
	/**
	 * The connection between a latent variable and a manifest variable of a GSCA model
	 */
	GSCA_CONNECTION_BETWEEN_LV_AND_MV(true,
			ConstraintStartEditor.class,ModelCharacteristic.INVERTABLE_CONNECTION),
	/**
	 * The external label node of a connection
	 */
	CONNECTION_LABEL(true,
			null),
	/**
	 * The external label node of a node
	 */
	NODE_EXTERNAL_LABEL(true,
			null);
	
	/**
	 * The shapes a node can be drawn with. getIcon and getTranslationKey must both cover every
	 * constant declared here.
	 */
	public enum ShapeType {
		CIRCLE,
		RECTANGLE,
		HEXAGON,
		OCTAGON;
		
		/**
		 * Each shape maps to exactly one icon. The default branch can only be reached if a
		 * constant is added to ShapeType without a matching case here.
		 */
		public Icon getIcon() {
			switch (this) {
			case CIRCLE:
				return Icon.SHAPE_CIRCLE;
			case RECTANGLE:
				return Icon.SHAPE_RECTANGLE;
			case HEXAGON:
				return Icon.SHAPE_HEXAGON;
			case OCTAGON:
				return Icon.SHAPE_OCTAGON;
			default:
				throw new IllegalArgumentException();
			}	
		}
		
		/**
		 * Each shape maps to exactly one translation key. A constant added to ShapeType must get a
		 * case here too, or this throws.
		 */
		public LocalizedMessage getTranslationKey() {
			switch(this) {
			case CIRCLE:
				return Translation.Shape_circle;
			case RECTANGLE:
				return Translation.Shape_rectangle;
			case HEXAGON:
				return Translation.Shape_hexagon;
			case OCTAGON:
				return Translation.Shape_octagon;
			default:
				throw new IllegalArgumentException();
			}	
		}
	}
	
	/**
	 * Reported as-is by isSelectable. The plain measurement and regression connections, and ROOT,
	 * are declared not selectable.
	 */
	private boolean selectable;
	/**
	 * This is only read through hasCharacteristic and getCharacteristicOfMovableChildren, so
	 * adding a characteristic to a constant changes both results.
	 */
	private ModelCharacteristic[] nodeCharacteristics;
	/**
	 * Null means the element type has no settings dialog. See hasSettings.
	 */
	private Class<? extends BaseDialog<ToggleAction>> editDialogType;
		
	/**
	 * The characteristics are taken from the varargs as declared on each constant. Their order
	 * does not matter to hasCharacteristic, and a constant that lists none gets an empty array,
	 * never null.
	 */
	private ModelElementType(final boolean selectable, final Class<? extends BaseDialog<ToggleAction>> editDialogType, ModelCharacteristic... nodeCharacteristics) {
		this.selectable = selectable;
		this.editDialogType = editDialogType;
		this.nodeCharacteristics = nodeCharacteristics;
	}
	
	/**
	 * The checks run in a fixed order: LV, then MV, then DEPENDENT. A type that has more than one
	 * of these gets the characteristic of the first match. For example, LATENT_VARIABLE gives
	 * MOVE_WITH_LV, CBSEM_STANDARD_MANIFEST_VARIABLE gives MOVE_WITH_MV (which CBSEM_ERROR_TERM
	 * carries), REGRESSION_DEPENDENT_VARIABLE gives MOVE_WITH_DEPENDENT, and any connection type
	 * gives empty.
	 */
	public Optional<ModelCharacteristic> getCharacteristicOfMovableChildren() {
		if (hasCharacteristic(ModelCharacteristic.LV))
			return Optional.of(ModelCharacteristic.MOVE_WITH_LV);
		else if (hasCharacteristic(ModelCharacteristic.MV))
			return Optional.of(ModelCharacteristic.MOVE_WITH_MV);
		else if (hasCharacteristic(ModelCharacteristic.DEPENDENT))
			return Optional.of(ModelCharacteristic.MOVE_WITH_DEPENDENT);
		else  
			return Optional.empty();
		
	}
	
	/**
	 * Only node types that represent variables, effects, intercepts, control variables or error
	 * terms have a description. Connections, ROOT, DONGLE, POSTIT, the label types and the
	 * deprecated constants throw, so callers must check the type first.
	 */
	public LocalizedMessage getDescription() {
		switch (this) {
		case LATENT_VARIABLE:
		case PROCESS_MODEL_LATENT_VARIABLE:
		case CBSEM_LATENT_VARIABLE:
		case GSCA_LATENT_VARIABLE:
			return Translation.ModelType_LATENT_VARIABLE;
		case QUADRATIC_EFFECT:
		case PROCESS_MODEL_QUADRATIC_EFFECT:
			return Translation.ModelType_QUADRATIC_EFFECT;
		case GAUSSIAN_COPULA:
			return Translation.ModelType_GAUSSIAN_COPULA;
		case STANDARD_MANIFEST_VARIABLE:
		case PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE:
		case CBSEM_STANDARD_MANIFEST_VARIABLE:
		case GSCA_STANDARD_MANIFEST_VARIABLE:
			return Translation.ModelType_MANIFEST_VARIABLE;
		case REGRESSION_INTERCEPT:
			return Translation.ModelType_INTERCEPT;
		case REGRESSION_INDEPENDENT_VARIABLE:
				return Translation.ModelType_INDEPENDENT_VARIABLE;
		case REGRESSION_DEPENDENT_VARIABLE:
				return Translation.ModelType_DEPENDENT_VARIABLE;
		case PROCESS_MODEL_CONTROL_VARIABLE:
			return Translation.ModelType_PROCESS_MODEL_CONTROL_VARIABLE;
		case CBSEM_ERROR_TERM:
			return Translation.ModelType_ERROR_TERM;
		// This throws for every constant not listed above, including any constant added later
		// without its own case.
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * This may return null. Call hasSettings first before creating a dialog from this class.
	 */
	public Class<? extends BaseDialog<ToggleAction>> getEditDialogType() {
		return editDialogType;
	}
	
	/**
	 * Enum constants are singletons, so comparing with == is enough. A type declared with no
	 * characteristics holds an empty array, so this returns false rather than failing. A null
	 * argument also returns false.
	 */
	public boolean hasCharacteristic(ModelCharacteristic h) {
		return Arrays.stream(nodeCharacteristics).anyMatch(h2 -> h2 == h);
	}
	
	/**
	 * A null dialog class marks a type that has no edit dialog. Every constant declared with null
	 * there returns false.
	 */
	public boolean hasSettings() {
		return editDialogType != null;
	}
	
	/**
	 * Whether a type counts as a connection depends only on its constant name containing
	 * "CONNECTION", so renaming a constant can change how it is classified. CONNECTION_LABEL
	 * contains the word and so counts as a connection type here, not as a node type.
	 */
	public boolean isConnectionType() {
		return name().contains("CONNECTION");
	}
	
	/**
	 * A correlation connection needs both words in its name. For example,
	 * CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV is true, while
	 * CBSEM_CONNECTION_BETWEEN_LV_AND_MV is false.
	 */
	public boolean isCorrelationConnection() {
		return isConnectionType() && name().contains("CORRELATION");
	}
	
	/**
	 * This is always the exact opposite of isConnectionType, so every constant is either a node
	 * type or a connection type, never both and never neither.
	 */
	public boolean isNodeType() {
		return !name().contains("CONNECTION");
	}
	
	/**
	 * @return true if connection( no correlation ) 
	 */
	public boolean isRegularConnection() {
		// Together with isCorrelationConnection this splits the connection types into two groups.
		// Every connection type is exactly one of regular or correlation.
		return isConnectionType() && !name().contains("CORRELATION");
	}
	
	public boolean isSelectable() {
		return selectable;
	}
	
}
