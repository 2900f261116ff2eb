/*
 * Defines the editor tools of a path-model editor. Each tool pairs a localized label, an icon and
 * the model element type it places, or null for tools that place nothing. forEditor picks the
 * ordered toolbar set for a model type. getHints returns the hint messages for the active tool,
 * and for the selection and connection tools the hints depend on the model type. isConnectionTool
 * marks the two connection tools as one group.
 */
package com.solrirel.licensing.actions;

import java.util.Collections;
import java.util.List;

import com.solrirel.Settings;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.icons.Icon;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a getter for each field and a constructor taking the fields in declaration
 * order, so each constant's arguments must stay in the order label, icon, element type.
 */
@Getter
@AllArgsConstructor
public enum EditorTool implements Settings {
	/**
	 * A null element type, as here and for CONNECTION, TRASH and CBSEM_CORRELATION_CONNECTION,
	 * means the tool places no model element of its own.
	 */
	SELECTION(Translation.MainToolbar_select, Icon.SELECTION, null),
	LATENT_VARIABLES(Translation.MainToolbar_latent_variable, Icon.LATENT_VARIABLE, ModelElementType.LATENT_VARIABLE),
	PROCESS_CONTROL_VARIABLES(Translation.MainToolbar_control_variable, Icon.LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE),
	PROCESS_LATENT_VARIABLES(Translation.MainToolbar_latent_variable, Icon.LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE),
	CONNECTION(Translation.MainToolbar_connect, Icon.CONNECTION, null),
	QUADRATIC_EFFECT(Translation.MainToolbar_quadratic_effect, Icon.QUADRATIC_EFFECT, ModelElementType.QUADRATIC_EFFECT),
	GAUSSIAN_COPULA(Translation.MainToolbar_gaussian_copula, Icon.GAUSSIAN_COPULA, ModelElementType.GAUSSIAN_COPULA),
	PROCESS_QUADRATIC_EFFECT(Translation.MainToolbar_quadratic_effect, Icon.QUADRATIC_EFFECT, ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT),
	COMMENT(Translation.MainToolbar_comment, Icon.COMMENT, ModelElementType.POSTIT),
	TRASH(Translation.MainToolbar_delete, Icon.TRASH, null),
	CBSEM_LATENT_VARIABLES(Translation.MainToolbar_construct, Icon.LATENT_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE),
	CBSEM_ERROR_TERM(Translation.MainToolbar_error_term, Icon.COMMENT, ModelElementType.CBSEM_ERROR_TERM),
	CBSEM_CORRELATION_CONNECTION(Translation.Editor_correlation_connection, Icon.CORRELATION_CONNECTION, null),
	GSCA_LATENT_VARIABLES(Translation.MainToolbar_latent_variable, Icon.LATENT_VARIABLE, ModelElementType.GSCA_LATENT_VARIABLE),
	REGRESSION_INTERCEPT(Translation.MainToolbar_intercept, Icon.REGRESSION_INTERCEPT, ModelElementType.REGRESSION_INTERCEPT);
	
	
	/**
	 * Several constants share one label; for example, the latent variable label serves the PLS,
	 * PROCESS and GSCA latent variable tools.
	 */
	private final LocalizedMessage translationKey;
	
	private final Icon             icon;
	
	/**
	 * Null for tools that select, connect or delete rather than place an element.
	 */
	private final ModelElementType      modelType;
	
	
	/**
	 * Returns the tools in toolbar order; every list starts with SELECTION and ends with COMMENT
	 * then TRASH. A model type without a case yields an empty list, and a null argument throws
	 * NullPointerException from the switch. The lists come from List.of, so callers cannot modify
	 * them.
	 */
	public static List<EditorTool> forEditor(final SemModelType modelType) {
		switch (modelType) {
			case PLS:
				return List.of(SELECTION, LATENT_VARIABLES, CONNECTION, QUADRATIC_EFFECT, GAUSSIAN_COPULA, COMMENT, TRASH);
			case PROCESS:
				return List.of(SELECTION, PROCESS_CONTROL_VARIABLES, PROCESS_LATENT_VARIABLES, CONNECTION, PROCESS_QUADRATIC_EFFECT, COMMENT, TRASH);
			case MULTIPLE_REGRESSION:
				return List.of(SELECTION, REGRESSION_INTERCEPT, GAUSSIAN_COPULA, COMMENT, TRASH);
			case CBSEM:
				return List.of(SELECTION, CBSEM_LATENT_VARIABLES, CONNECTION, CBSEM_CORRELATION_CONNECTION, COMMENT, TRASH);
			case GSCA: 
				return List.of(SELECTION, GSCA_LATENT_VARIABLES, QUADRATIC_EFFECT, GAUSSIAN_COPULA, CONNECTION, COMMENT, TRASH);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Only CONNECTION and CBSEM_CORRELATION_CONNECTION return true; every other constant,
	 * including SELECTION, returns false.
	 */
	public boolean isConnectionTool() {
		return this == CONNECTION || this == CBSEM_CORRELATION_CONNECTION;
	}
	
	
	/**
	 * The outer switch expression covers every constant, so adding a constant without a case here
	 * stops compilation. Only SELECTION and CONNECTION vary with modelType; every other tool
	 * yields one fixed hint whatever the model type.
	 */
	public List<LocalizedMessage> getHints(final SemModelType modelType) {
		return switch (this) {
			case SELECTION:
				switch (modelType) {
					case PLS:
						yield List.of(
								Translation.PathModelEditor_hint_selection_tool_1,
								Translation.PathModelEditor_hint_selection_tool_3,
								Translation.PathModelEditor_hint_selection_tool_4);
					case PROCESS:
						yield List.of(
								Translation.PathModelEditor_hint_selection_tool_1,                   
								Translation.PathModelEditor_hint_selection_tool_3,
								Translation.PathModelEditor_hint_selection_tool_4);
					// Multiple regression uses its own three selection hints, yielded in the order
					// 4_2, 4_3, 4_1.
					case MULTIPLE_REGRESSION:
						yield List.of(								
								Translation.PathModelEditor_hint_selection_tool_4_2,
								Translation.PathModelEditor_hint_selection_tool_4_3,
								Translation.PathModelEditor_hint_selection_tool_4_1);
					// Matches the PLS list except that the second hint is 3_1 instead of 3.
					case CBSEM:		
						yield List.of(
								Translation.PathModelEditor_hint_selection_tool_1,
								Translation.PathModelEditor_hint_selection_tool_3_1,
								Translation.PathModelEditor_hint_selection_tool_4);	
					case GSCA:
						yield List.of(
								Translation.PathModelEditor_hint_selection_tool_1,
								Translation.PathModelEditor_hint_selection_tool_3,
								Translation.PathModelEditor_hint_selection_tool_4);	
					// A model type without its own case still gets a hint, the latent variable
					// one, so the nested switch yields on every path.
					default:
						yield List.of(
								Translation.PathModelEditor_hint_latent_variable_tool);
				}
			case LATENT_VARIABLES:
			case PROCESS_LATENT_VARIABLES:
			case CBSEM_LATENT_VARIABLES:
			case GSCA_LATENT_VARIABLES:
				yield List.of(
						Translation.PathModelEditor_hint_latent_variable_tool);
			case CBSEM_CORRELATION_CONNECTION:
				yield List.of(
						Translation.PathModelEditor_hint_correlation_tool);
			case CBSEM_ERROR_TERM:
				yield List.of(
						Translation.PathModelEditor_hint_error_term_tool);
			case PROCESS_CONTROL_VARIABLES:
				yield List.of(
						Translation.PathModelEditor_hint_control_variable_tool);
			case CONNECTION:
				switch (modelType) {
					case PLS:
						yield List.of(
								Translation.PathModelEditor_hint_connection_tool_pls);	
					case PROCESS:
						yield List.of(
								Translation.PathModelEditor_hint_connection_tool_process);
					// Yields an empty list; forEditor never offers CONNECTION for multiple
					// regression, so this branch gives no hint.
					case MULTIPLE_REGRESSION:
						yield List.of(
								);
					case CBSEM:		
						yield List.of(
								Translation.PathModelEditor_hint_connection_tool_cbsem);
					case GSCA:
						yield List.of(
								Translation.PathModelEditor_hint_connection_tool_gsca);
					// A model type without its own case falls back to the correlation hint.
					default:
						yield List.of(
								Translation.PathModelEditor_hint_correlation_tool);
				
				}
			case QUADRATIC_EFFECT:
			case PROCESS_QUADRATIC_EFFECT:
				yield List.of(
						Translation.PathModelEditor_hint_quadratic_effect_tool);	
			case GAUSSIAN_COPULA:
				yield List.of(
						Translation.PathModelEditor_hint_gaussian_copula_tool);
			case COMMENT:
				yield List.of(
						Translation.PathModelEditor_hint_comment_tool);
			case TRASH:
				yield List.of(
						Translation.PathModelEditor_hint_trash_tool);
			case REGRESSION_INTERCEPT:
				yield List.of(
						Translation.PathModelEditor_hint_regression_intercept_tool);
		};
	}
	
}
