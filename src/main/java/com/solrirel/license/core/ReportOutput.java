/*
 * Lists the report outputs that the analyses can produce. Each constant pairs a NavigationNodeType
 * with the LocalizedMessage passed from Translation. The constant prefix (IPA, CBSEM, NCA, MGA,
 * PERMUTATION, PROCESS, POS, FIMIX, PLS, REGRESSION, LOGISTIC, BOOTSTRAPPING, CBSEM_BOOTSTRAPPING)
 * groups them by analysis. Nothing is computed here: during class initialization the constructor
 * runs once per constant and stores its two arguments. Lombok's getters then return those stored
 * values.
 */
package com.solrirel.license.core;

import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.Getter;

@Getter
public enum ReportOutput {
	/**
	 * IPA
	 */
	IPA_WEIGHTS_RESCALED(NavigationNodeType.OUTER_MODEL, Translation.IpaAlgorithm_rescaled_outer_weights),
	/**
	 * The IPA weight entries use OUTER_MODEL and the path coefficient and total effect entries
	 * below use INNER_MODEL. The prefix names the analysis and the first argument names the node
	 * type, and the two vary independently of each other.
	 */
	IPA_WEIGHTS_ORIGINAL(NavigationNodeType.OUTER_MODEL, Translation.IpaAlgorithm_original_outer_weights),

	IPA_PATH_COEFFICIENTS_ORIGINAL(NavigationNodeType.INNER_MODEL,
			Translation.IpaAlgorithm_original_path_coefficients),
	IPA_TOTAL_EFFECTS_ORIGINAL(NavigationNodeType.INNER_MODEL,
			Translation.IpaAlgorithm_original_total_effects),

	/**
	 * IPA_LV_PERFORMANCE is the only IPA entry bound to CONSTRUCT.
	 */
	IPA_LV_PERFORMANCE(NavigationNodeType.CONSTRUCT, Translation.IpaAlgorithm_lv_performances),
	
	/**
	 * CBSEM
	 */
	CBSEM_PATH_COEFFICIENTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_path_coefficients),
	/**
	 * The plain CBSEM path coefficients above reuse the shared ReportCommons message, while this
	 * standardized variant passes its own CbsemBasicAlgorithm message. The outer model pair below
	 * follows the same split.
	 */
	CBSEM_PATH_COEFFICIENTS_STANDARDIZED(NavigationNodeType.INNER_MODEL,
			Translation.CbsemBasicAlgorithm_path_coefficients_stand),
	CBSEM_WEIGHTS_AND_LOADINGS(NavigationNodeType.OUTER_MODEL, Translation.CbsemBasicAlgorithm_outer_weights_loadings),
	
	CBSEM_WEIGHTS_AND_LOADINGS_STANDARDIZED(NavigationNodeType.OUTER_MODEL,
			Translation.CbsemBasicAlgorithm_outer_weights_loadings_stand),
	/**
	 * The CBSEM construct-level entries keep the R_ infix in their names, as several PLS and
	 * PROCESS entries do. Enum valueOf matches the exact constant name, so lookups by name must
	 * use these spellings.
	 */
	CBSEM_R_SQUARE(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_r_square),
	CBSEM_R_CRONBACHS_ALPHA(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_cronbachs_alpha),
	CBSEM_R_COMPOSITE_RELIABILITY(NavigationNodeType.CONSTRUCT,	Translation.ReportCommons_composite_reliability),
	CBSEM_R_AVE(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_average_variance_extracted_ave),

	/**
	 * CBSEM CORRELATIONS
	 */
	CBSEM_CORRELATIONS_LV(NavigationNodeType.CORRELATIONS, Translation.Cbsem_only_factor_correlation),
	/**
	 * Correlation and covariance entries come in pairs over the same variable set (LV, MV, ET and
	 * their combinations), and every one of them is bound to CORRELATIONS.
	 */
	CBSEM_COVARIANCE_LV(NavigationNodeType.CORRELATIONS, Translation.Cbsem_only_factor_covariance),

	CBSEM_CORRELATIONS_MV(NavigationNodeType.CORRELATIONS, Translation.Cbsem_only_indicator_correlation),
	CBSEM_COVARIANCE_MV(NavigationNodeType.CORRELATIONS, Translation.Cbsem_only_indicator_covariance),

	CBSEM_CORRELATIONS_ET(NavigationNodeType.CORRELATIONS, Translation.ReportCommons_only_error_terms_correlation),
	CBSEM_COVARIANCE_ET(NavigationNodeType.CORRELATIONS, Translation.ReportCommons_only_error_terms_covariance),

	
	CBSEM_CORRELATIONS_LV_MV(NavigationNodeType.CORRELATIONS, Translation.Cbsem_only_factor_and_indicator_correlation),
	CBSEM_COVARIANCE_LV_MV(NavigationNodeType.CORRELATIONS, Translation.Cbsem_only_factor_and_indicator_covariance),

	/**
	 * The full LV, MV and ET pair uses ReportCommons messages, not the Cbsem-specific messages
	 * that the narrower pairs above use.
	 */
	CBSEM_CORRELATIONS_LV_MV_ET(NavigationNodeType.CORRELATIONS, Translation.ReportCommons_all_correlations),
	CBSEM_COVARIANCE_LV_MV_ET(NavigationNodeType.CORRELATIONS, Translation.ReportCommons_all_covariances),

	/**
	 * CBSEM_ET_VARIANCE is the only constant in the enum bound to ERROR_TERM.
	 */
	CBSEM_ET_VARIANCE(NavigationNodeType.ERROR_TERM, Translation.ReportCommons_variances),

	/**
	 * NCA
	 */
	NCA_PERMUTATION_CE_FDH(NavigationNodeType.INDEPENDENT, Translation.Nca_CE_FDH_effect_size),
	/**
	 * All NCA entries are bound to INDEPENDENT. NCA_PERMUTATION_CE_FDH and NCA_CE_FDH pass the
	 * same Translation.Nca_CE_FDH_effect_size, and the two CR_FDH entries likewise share
	 * Nca_CR_FDH_effect_size. For these constants getResultKey() alone cannot tell which constant
	 * produced it.
	 */
	NCA_PERMUTATION_CR_FDH(NavigationNodeType.INDEPENDENT,Translation.Nca_CR_FDH_effect_size),

	/**
	 * Only the permutation variants with P_VALUE in the name get their own NcaPermutation
	 * messages.
	 */
	NCA_PERMUTATION_CE_FDH_P_VALUE(NavigationNodeType.INDEPENDENT, Translation.NcaPermutation_CE_FDH_effect_size_and_p_value),
	NCA_PERMUTATION_CR_FDH_P_VALUE(NavigationNodeType.INDEPENDENT,Translation.NcaPermutation_CR_FDH_effect_size_and_p_value),
	
	/**
	 * NCA_CE_FDH and NCA_CR_FDH repeat the node type and message of the first two permutation
	 * entries, so the constant itself is the only distinguishing value.
	 */
	NCA_CE_FDH(NavigationNodeType.INDEPENDENT,Translation.Nca_CE_FDH_effect_size),
	NCA_CR_FDH(NavigationNodeType.INDEPENDENT,Translation.Nca_CR_FDH_effect_size ),

	/**
	 * MGA
	 */
	MGA_WEIGHTS_AND_LOADINGS(NavigationNodeType.OUTER_MODEL, Translation.ReportCommons_outer_weights_loadings),
	/**
	 * The MGA, PERMUTATION, POS and PLS outer model blocks each reuse the same three ReportCommons
	 * messages: weights and loadings, weights alone, and loadings alone.
	 */
	MGA_WEIGHTS(NavigationNodeType.OUTER_MODEL, Translation.ReportCommons_outer_weights),
	MGA_LOADINGS(NavigationNodeType.OUTER_MODEL, Translation.ReportCommons_outer_loadings),

	/**
	 * The inner model triple of path coefficients, total effects and indirect effects recurs with
	 * identical messages in the MGA, PERMUTATION, PROCESS, POS, FIMIX and PLS blocks.
	 */
	MGA_PATH_COEFFICIENTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_path_coefficients),
	MGA_TOTAL_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_total_effects),
	MGA_INDIRECT_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_indirect_effects),

	/**
	 * ReportCommons_r_square is shared by this entry and the R square entries of many other
	 * blocks, so any change to that message changes all of them.
	 */
	MGA_R_SQUARE(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_r_square),
	
	/**
	 * PERMUTATION
	 */
	PERMUTATION_WEIGHTS_AND_LOADINGS(NavigationNodeType.OUTER_MODEL,	Translation.ReportCommons_outer_weights_loadings),
	PERMUTATION_WEIGHTS(NavigationNodeType.OUTER_MODEL,		Translation.ReportCommons_outer_weights),
	PERMUTATION_LOADINGS(NavigationNodeType.OUTER_MODEL,		Translation.ReportCommons_outer_loadings),

	PERMUTATION_PATH_COEFFICIENTS(NavigationNodeType.INNER_MODEL,	Translation.ReportCommons_path_coefficients),
	PERMUTATION_TOTAL_EFFECTS(NavigationNodeType.INNER_MODEL,	Translation.ReportCommons_total_effects),
	PERMUTATION_INDIRECT_EFFECTS(NavigationNodeType.INNER_MODEL,Translation.ReportCommons_indirect_effects),

	PERMUTATION_R_SQUARE(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_r_square),

	/**
	 * PROCESS BOOTSTRAPPING
	 */
	PROCESS_BOOTSTRAPPING_T_VALUES(NavigationNodeType.INNER_MODEL, Translation.BootstrappingAlgorithm_inner_model_t_values),
	/**
	 * The PROCESS bootstrapping entries pass the same BootstrappingAlgorithm messages as the
	 * corresponding BOOTSTRAPPING constants, so only the constant name separates the two analyses.
	 */
	PROCESS_BOOTSTRAPPING_P_VALUES(NavigationNodeType.INNER_MODEL, Translation.BootstrappingAlgorithm_inner_model_p_values),

	PROCESS_BOOTSTRAPPING_PATH_COEFFICIENTS_AND_P_VALUES(NavigationNodeType.INNER_MODEL, Translation.BootstrappingAlgorithm_path_coefficients_and_p_values),
	PROCESS_BOOTSTRAPPING_PATH_COEFFICIENTS_AND_T_VALUES(NavigationNodeType.INNER_MODEL, Translation.BootstrappingAlgorithm_path_coefficients_and_t_values),

	PROCESS_PATH_COEFFICIENTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_path_coefficients),
	PROCESS_TOTAL_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_total_effects),
	PROCESS_INDIRECT_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_indirect_effects),
	/**
	 * PROCESS_F_SQUARE_EFFECTS shares PlsAlgorithm_f_square with PLS_F_SQUARE_EFFECTS. Adjusted R
	 * square entries in the PROCESS, PLS, REGRESSION and BOOTSTRAPPING blocks all pass
	 * PlsAlgorithm_r_square_adjusted.
	 */
	PROCESS_F_SQUARE_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.PlsAlgorithm_f_square),

	PROCESS_R_SQUARE(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_r_square),
	PROCESS_R_SQUARE_ADJUSTED(NavigationNodeType.CONSTRUCT, Translation.PlsAlgorithm_r_square_adjusted),
	PROCESS_R_CRONBACHS_ALPHA(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_cronbachs_alpha),
	
	/**
	 * POS
	 */
	POS_R_SQUARE(NavigationNodeType.CONSTRUCT, Translation.ReportCommons_r_square),
	/**
	 * POS_R_SQUARE_WEIGHTED is the only POS entry with a PosAlgorithm message; every other POS
	 * entry uses ReportCommons.
	 */
	POS_R_SQUARE_WEIGHTED(NavigationNodeType.CONSTRUCT, Translation.PosAlgorithm_average_weigthed_r2),
	
	POS_PATH_COEFFICIENTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_path_coefficients),
	POS_TOTAL_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_total_effects),
	POS_INDIRECT_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_indirect_effects),
	
	POS_WEIGHTS_AND_LOADINGS(NavigationNodeType.OUTER_MODEL, Translation.ReportCommons_outer_weights_loadings),
	POS_WEIGHTS(NavigationNodeType.OUTER_MODEL, Translation.ReportCommons_outer_weights),
	POS_LOADINGS(NavigationNodeType.OUTER_MODEL, Translation.ReportCommons_outer_loadings),

	/**
	 * FIMIX
	 */
	FIMIX_VARIANCE(NavigationNodeType.CONSTRUCT, Translation.FimixAlgorithm_variance),
	/**
	 * The FIMIX construct entries pass FimixAlgorithm messages even for R square, whereas most
	 * other blocks pass ReportCommons_r_square.
	 */
	FIMIX_R_SQUARE(NavigationNodeType.CONSTRUCT, Translation.FimixAlgorithm_r_square),
	FIMIX_INTERCEPT(NavigationNodeType.CONSTRUCT, Translation.FimixAlgorithm_intercept),
	
	FIMIX_PATH_COEFFICIENTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_path_coefficients),
	FIMIX_TOTAL_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_total_effects),
	FIMIX_INDIRECT_EFFECTS(NavigationNodeType.INNER_MODEL, Translation.ReportCommons_indirect_effects),

	/**
	 * PLS
	 */
	PLS_WEIGHTS_AND_LOADINGS(NavigationNodeType.OUTER_MODEL,	Translation.ReportCommons_outer_weights_loadings),
	PLS_WEIGHTS(NavigationNodeType.OUTER_MODEL,	Translation.ReportCommons_outer_weights),
	PLS_LOADINGS(NavigationNodeType.OUTER_MODEL,	Translation.ReportCommons_outer_loadings),
	
	PLS_PATH_COEFFICIENTS(NavigationNodeType.INNER_MODEL,	Translation.ReportCommons_path_coefficients),
	PLS_TOTAL_EFFECTS(NavigationNodeType.INNER_MODEL,	Translation.ReportCommons_total_effects),
	PLS_INDIRECT_EFFECTS(NavigationNodeType.INNER_MODEL,	Translation.ReportCommons_indirect_effects),
	PLS_F_SQUARE_EFFECTS(NavigationNodeType.INNER_MODEL,	Translation.PlsAlgorithm_f_square),

	PLS_R_SQUARE(NavigationNodeType.CONSTRUCT,	Translation.ReportCommons_r_square),
	PLS_R_SQUARE_ADJUSTED(NavigationNodeType.CONSTRUCT,	Translation.PlsAlgorithm_r_square_adjusted),
	/**
	 * PLS_R_RHO_A passes a PlscAlgorithm message, and BOOTSTRAPPING_RHO_A passes the same one.
	 */
	PLS_R_RHO_A(NavigationNodeType.CONSTRUCT,	Translation.PlscAlgorithm_rho_a),
	PLS_R_AVE(NavigationNodeType.CONSTRUCT,	Translation.ReportCommons_average_variance_extracted_ave),

	PLS_R_CRONBACHS_ALPHA(NavigationNodeType.CONSTRUCT,	Translation.ReportCommons_cronbachs_alpha),
	PLS_R_COMPOSITE_RELIABILITY(NavigationNodeType.CONSTRUCT,	Translation.ReportCommons_composite_reliability),
	
	/**
	 * These two are the only correlation and covariance entries bound to INNER_MODEL; all CBSEM
	 * correlation entries use CORRELATIONS.
	 */
	PLS_INNER_MODEL_CORRELATIONS(NavigationNodeType.INNER_MODEL,	Translation.ReportCommons_correlations),
	PLS_INNER_MODEL_COVARIANCES(NavigationNodeType.INNER_MODEL,	Translation.ReportCommons_covariances),

	/**
	 * REGRESSION
	 */
	REGRESSION_STANDARDIZED_COEFFICIENTS(NavigationNodeType.INDEPENDENT,
			Translation.MultipleRegressionAlgorithm_standardized_coefficients),
	/**
	 * Regression coefficients come as two triples, standardized and unstandardized, each as plain
	 * values, with p values and with t values. All of them are bound to INDEPENDENT.
	 */
	REGRESSION_STANDARDIZED_COEFFICIENTS_P_VALUES(NavigationNodeType.INDEPENDENT,
			Translation.MultipleRegressionAlgorithm_standardized_coefficients_and_p_values),
	REGRESSION_STANDARDIZED_COEFFICIENTS_T_VALUES(NavigationNodeType.INDEPENDENT,
			Translation.MultipleRegressionAlgorithm_standardized_coefficients_and_t_values),

	REGRESSION_UNSTANDARDIZED_COEFFICIENTS(NavigationNodeType.INDEPENDENT,
			Translation.MultipleRegressionAlgorithm_unstandardized_coefficients),
	REGRESSION_UNSTANDARDIZED_COEFFICIENTS_P_VALUES(NavigationNodeType.INDEPENDENT,
			Translation.MultipleRegressionAlgorithm_unstandardized_coefficients_and_p_values),
	REGRESSION_UNSTANDARDIZED_COEFFICIENTS_T_VALUES(NavigationNodeType.INDEPENDENT,
			Translation.MultipleRegressionAlgorithm_unstandardized_coefficients_and_t_values),

	/**
	 * The regression fit measures, R square, adjusted R square and Durbin-Watson, are bound to
	 * DEPENDENT, which separates them from the per-predictor coefficient entries.
	 */
	REGRESSION_R_SQUARE(NavigationNodeType.DEPENDENT, Translation.ReportCommons_r_square),
	REGRESSION_R_SQUARE_ADJUSTED(NavigationNodeType.DEPENDENT, Translation.PlsAlgorithm_r_square_adjusted),
	
	REGRESSION_DURBIN_WATSON(NavigationNodeType.DEPENDENT, Translation.MultipleRegressionAlgorithm_durbin_watson_test),

	/**
	 * LOGISTIC
	 */

	LOGISTIC_COEFFICIENTS(NavigationNodeType.INDEPENDENT,
			Translation.LogisticRegressionAlgorithm_coefficients),
	LOGISTIC_COEFFICIENTS_P_VALUES(NavigationNodeType.INDEPENDENT,
			Translation.MultipleRegressionAlgorithm_unstandardized_coefficients_and_p_values),
	
	/**
	 * The three logistic pseudo R square entries are each bound to DEPENDENT and each has its own
	 * LogisticRegressionAlgorithm message.
	 */
	LOGISTIC_MC_FADDEN(NavigationNodeType.DEPENDENT, Translation.LogisticRegressionAlgorithm_mcfadden_r_square),
	LOGISTIC_COX_SNELL(NavigationNodeType.DEPENDENT, Translation.LogisticRegressionAlgorithm_cox_and_snell_r_square),
	LOGISTIC_NAGELKERKE(NavigationNodeType.DEPENDENT, Translation.LogisticRegressionAlgorithm_nagelkerke_r_square),

	/**
	 * BOOTSTRAPPING
	 */

	BOOTSTRAPPING_P_VALUES(NavigationNodeType.INNER_MODEL,	Translation.BootstrappingAlgorithm_inner_model_p_values),
	/**
	 * The bootstrapping entries form P and T pairs: bare values, values combined with path
	 * coefficients, and the same two forms for the outer model.
	 */
	BOOTSTRAPPING_T_VALUES(NavigationNodeType.INNER_MODEL,	Translation.BootstrappingAlgorithm_inner_model_t_values),
	
	BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES(NavigationNodeType.INNER_MODEL,
			Translation.BootstrappingAlgorithm_path_coefficients_and_p_values),
	BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES(NavigationNodeType.INNER_MODEL,
			Translation.BootstrappingAlgorithm_path_coefficients_and_t_values),

	BOOTSTRAPPING_OUTER_MODEL_P_VALUES(NavigationNodeType.OUTER_MODEL,			Translation.BootstrappingAlgorithm_outer_model_p_values),
	BOOTSTRAPPING_OUTER_MODEL_T_VALUES(NavigationNodeType.OUTER_MODEL,			Translation.BootstrappingAlgorithm_outer_model_t_values),

	BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES(NavigationNodeType.OUTER_MODEL,
			Translation.BootstrappingAlgorithm_outer_model_and_p_values),
	BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES(NavigationNodeType.OUTER_MODEL,
			Translation.BootstrappingAlgorithm_outer_model_and_t_values),

	/**
	 * The bootstrapping construct entries mirror the PLS construct measures and reuse the same
	 * ReportCommons and PlscAlgorithm messages.
	 */
	BOOTSTRAPPING_R_SQUARE(NavigationNodeType.CONSTRUCT,	 Translation.ReportCommons_r_square),
	BOOTSTRAPPING_R_SQUARE_ADUSTED(NavigationNodeType.CONSTRUCT,	Translation.PlsAlgorithm_r_square_adjusted),
	BOOTSTRAPPING_CRONBACHS_ALPHA(NavigationNodeType.CONSTRUCT,		Translation.ReportCommons_cronbachs_alpha),
	BOOTSTRAPPING_COMPOSITE_RELIABILITY(NavigationNodeType.CONSTRUCT,		Translation.ReportCommons_composite_reliability),
	BOOTSTRAPPING_RHO_A(NavigationNodeType.CONSTRUCT,		Translation.PlscAlgorithm_rho_a),
	BOOTSTRAPPING_AVE(NavigationNodeType.CONSTRUCT,		Translation.ReportCommons_average_variance_extracted_ave),

	
	/**
	 * CBSEM BOOTSTRAPPING
	 */
	CBSEM_BOOTSTRAPPING_P_VALUES_UNST(NavigationNodeType.INNER_MODEL, Translation.CbsemBootstrapping_unstandardized_inner_model_p_values),
	/**
	 * The CBSEM bootstrapping entries exist in _UNST and _STAND variants, each with the same inner
	 * and outer model P and T pairs. The suffix selects the unstandardized or standardized
	 * CbsemBootstrapping message family.
	 */
	CBSEM_BOOTSTRAPPING_T_VALUES_UNST(NavigationNodeType.INNER_MODEL,
			Translation.CbsemBootstrapping_unstandardized_inner_model_t_values),

	CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES_UNST(NavigationNodeType.INNER_MODEL,			Translation.CbsemBootstrapping_unstandardized_path_coefficients_and_p_values),
	CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES_UNST(NavigationNodeType.INNER_MODEL,	Translation.CbsemBootstrapping_unstandardized_path_coefficients_and_t_values),

	CBSEM_BOOTSTRAPPING_OUTER_MODEL_P_VALUES_UNST(NavigationNodeType.OUTER_MODEL,		Translation.CbsemBootstrapping_unstandardized_outer_model_p_values),
	CBSEM_BOOTSTRAPPING_OUTER_MODEL_T_VALUES_UNST(NavigationNodeType.OUTER_MODEL,		Translation.CbsemBootstrapping_unstandardized_outer_model_t_values),

	CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES_UNST(NavigationNodeType.OUTER_MODEL,
			Translation.CbsemBootstrapping_unstandardized_outer_model_and_p_values),
	CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES_UNST(NavigationNodeType.OUTER_MODEL,
			Translation.CbsemBootstrapping_unstandardized_outer_model_and_t_values),

	/**
	 * This standardized block repeats the unstandardized layout above constant for constant,
	 * changing only the suffix and the message family.
	 */
	CBSEM_BOOTSTRAPPING_P_VALUES_STAND(NavigationNodeType.INNER_MODEL, Translation.CbsemBootstrapping_standardized_inner_model_p_values),
	CBSEM_BOOTSTRAPPING_T_VALUES_STAND(NavigationNodeType.INNER_MODEL,
			Translation.CbsemBootstrapping_standardized_inner_model_t_values),

	CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES_STAND(NavigationNodeType.INNER_MODEL,			Translation.CbsemBootstrapping_standardized_path_coefficients_and_p_values),
	CBSEM_BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES_STAND(NavigationNodeType.INNER_MODEL,	Translation.CbsemBootstrapping_standardized_path_coefficients_and_t_values),

	CBSEM_BOOTSTRAPPING_OUTER_MODEL_P_VALUES_STAND(NavigationNodeType.OUTER_MODEL,		Translation.CbsemBootstrapping_standardized_outer_model_p_values),
	CBSEM_BOOTSTRAPPING_OUTER_MODEL_T_VALUES_STAND(NavigationNodeType.OUTER_MODEL,		Translation.CbsemBootstrapping_standardized_outer_model_t_values),

	CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES_STAND(NavigationNodeType.OUTER_MODEL,
			Translation.CbsemBootstrapping_standardized_outer_model_and_p_values),
	CBSEM_BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES_STAND(NavigationNodeType.OUTER_MODEL,
			Translation.CbsemBootstrapping_standardized_outer_model_and_t_values),

	/*
	 * Correlations allgemein
	 */
	
	CBSEM_BOOTSTRAPPING_COR_P_VALUES_STAND(NavigationNodeType.CORRELATIONS, Translation.CbsemBootstrapping_standardized_outer_model_p_values),
	CBSEM_BOOTSTRAPPING_COR_T_VALUES_STAND(NavigationNodeType.CORRELATIONS,		Translation.CbsemBootstrapping_standardized_outer_model_t_values),

	/**
	 * On the combined correlation side, correlations with p or t values appear only as _STAND and
	 * covariances only as _UNST.
	 */
	CBSEM_BOOTSTRAPPING_COR_CORRELATIONS_AND_P_VALUES_STAND(NavigationNodeType.CORRELATIONS,
			Translation.CbsemBootstrapping_standardized_correlations_and_p_values),
	CBSEM_BOOTSTRAPPING_COR_CORRELATIONS_AND_T_VALUES_STAND(NavigationNodeType.CORRELATIONS,
			Translation.CbsemBootstrapping_standardized_correlations_and_t_values),

	CBSEM_BOOTSTRAPPING_COR_P_VALUES_UNST(NavigationNodeType.CORRELATIONS, Translation.CbsemBootstrapping_unstandardized_outer_model_p_values),
	CBSEM_BOOTSTRAPPING_COR_T_VALUES_UNST(NavigationNodeType.CORRELATIONS,			Translation.CbsemBootstrapping_unstandardized_outer_model_t_values),

	CBSEM_BOOTSTRAPPING_COR_COVARIANCES_AND_P_VALUES_UNST(NavigationNodeType.CORRELATIONS,
			Translation.CbsemBootstrapping_unstandardized_covariances_and_p_values),
	CBSEM_BOOTSTRAPPING_COR_COVARIANCES_AND_T_VALUES_UNST(NavigationNodeType.CORRELATIONS,
			Translation.CbsemBootstrapping_unstandardized_covariances_and_t_values),
	/**
	 * The semicolon ends the constant list, and new constants go before it. ordinal() and values()
	 * follow declaration order, so inserting a constant anywhere but the end shifts the ordinal of
	 * every later constant.
	 */
	;

	/**
	 * The navigation node type passed as the first constructor argument. Nothing in the enum
	 * writes it after construction, and it is read through getSettingsModel().
	 */
	private NavigationNodeType settingsModel;
	/**
	 * The message passed as the second constructor argument. Constants that name the same
	 * Translation field hold the same value here.
	 */
	private LocalizedMessage resultKey;

	/**
	 * Enum constructors are implicitly private. This one runs once per constant during class
	 * initialization, in declaration order, so every Translation.Translation field named above is
	 * read the first time any ReportOutput constant is used.
	 */
	ReportOutput(NavigationNodeType settings_model, LocalizedMessage result_key) {
		// The field is assigned without "this." because the parameter name differs from the field
		// name. Neither argument is checked for null before it is stored.
		settingsModel = settings_model;
		this.resultKey = result_key;
	}
}
