/*
 * Holds one changeable display text for each named message constant, keyed by the constant's Java
 * name, and hands these texts out through the LocalizedMessage interface. Texts arrive one at a
 * time through updateTranslation, which turns a dotted key into a constant name and stores the
 * value. fillMissingTranslationsWithDefaultValues then gives every constant still holding null its
 * own name as text and returns the constants it filled, while resetAllTranslations clears every
 * text back to null. Each constant keeps its text in one field that every user of the enum shares,
 * so the order of reset, updates and fill decides what translation() and toString() return;
 * withParameters uses the current text as a String.format pattern, and UNTRANSLATED wraps a plain
 * string without touching any constant.
 */
package com.solrirel.licensing9;

import com.solrirel.Settings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * No constructor or initializer sets the translation field, so every constant starts with null
 * text, and translation() and toString() return null for it until updateTranslation or
 * fillMissingTranslationsWithDefaultValues gives it a value. The enum's own final name() satisfies
 * the name() of LocalizedMessage. Each constant's Java identifier is therefore both the key that
 * updateTranslation matches and the fallback text that the fill step stores.
 */
public enum Translation implements LocalizedMessage, Settings {
	/**
	 * Lookup goes by the exact identifier: updateTranslation turns the key
	 * "AboutDialog.copy_as_text" into AboutDialog_copy_as_text and passes that to valueOf. A
	 * source may write the separator as a dot or as an underscore and still reach the same
	 * constant, but any change of letter case misses it.
	 */
	AboutDialog_about_solrirel,


	AboutDialog_according_to_the_license_aggreement_it_is_mandatory_to_cite_the_use_of_solrirel_in_scientific_publications,


	AboutDialog_copy_as_bibtex,


	AboutDialog_copy_as_text,


	/**
	 * AbstractDialog_close_help and AbstractDialog_show_help are two independent constants. Giving
	 * one a text leaves the other null until it gets its own key, or until the fill step copies
	 * its name into it.
	 */
	AbstractDialog_close_help,


	AbstractDialog_show_help,


	AbstractQueryForNameDialog_name,


	/**
	 * Algorithm_, AlgorithmDialog_ and Algorithms_ are three separate prefixes. The key
	 * "Algorithm.indicator_scales" reaches this constant. "AlgorithmDialog.indicator_scales"
	 * matches no constant, so valueOf throws inside updateTranslation and the call returns false
	 * without changing anything.
	 */
	Algorithm_indicator_scales,


	AlgorithmDialog_no_settings_msg,





	Algorithm_scale_info_message,


	/**
	 * Two underscores after the prefix need two separators in the key.
	 * "AlgorithmDialog..default_settings" and "AlgorithmDialog__default_settings" both become
	 * AlgorithmDialog__default_settings. "AlgorithmDialog.default_settings" becomes
	 * AlgorithmDialog_default_settings, which is not declared, so that update returns false.
	 */
	AlgorithmDialog__default_settings,


	AlgorithmDialog__missing_values_need_to_be_handled_ff,


	/**
	 * A mixed key reaches the doubled names too:
	 * "AlgorithmDialog._pairwise_deletion_not_supported" becomes
	 * AlgorithmDialog__pairwise_deletion_not_supported. Only dots are rewritten, and the
	 * underscore already in the key is kept.
	 */
	AlgorithmDialog__pairwise_deletion_not_supported,


	AlgorithmDialog__weighting_vector_has_to_be_of_metric_scale,


	AlgorithmDialog_a_segment_became_too_small_during_the_calculation,


	AlgorithmDialog_algorithm_did_not_converge,


	AlgorithmDialog_all_calculations_done,


	AlgorithmDialog_all_predecessors_of_the_selected_target_construct,


	AlgorithmDialog_alternative_model_contains_gaussian_copula,


	AlgorithmDialog_alternative_model_has_no_common_endogenous_lvs,


	AlgorithmDialog_alternative_model_uses_different_indicators,


	AlgorithmDialog_an_error_occured_during_the_outside_estimation_for_latent_variable_x,


	AlgorithmDialog_an_unexpected_error_occured,


	/**
	 * AlgorithmDialog_automatic, AlgorithmDialog_default and AlgorithmDialog_pre_defined are
	 * independent constants and none falls back on another. Each needs its own key, or it ends up
	 * showing its own identifier after the fill step.
	 */
	AlgorithmDialog_automatic,


	AlgorithmDialog_base_dataset,


	AlgorithmDialog_beta_message,


	AlgorithmDialog_bias_corrected_and_accelerated_bca_bootstrap,


	AlgorithmDialog_calculating_full_data_set,


	AlgorithmDialog_calculating_group_x,


	AlgorithmDialog_casewise_deletion,


	AlgorithmDialog_centroid,


	AlgorithmDialog_check_your_datafile,


	AlgorithmDialog_construct_level_changes,


	AlgorithmDialog_data,


	AlgorithmDialog_data_file,


	AlgorithmDialog_data_groups,


	AlgorithmDialog_default,


	AlgorithmDialog_direct_predecessors_of_the_selected_target_construct,


	AlgorithmDialog_do_parallel_processing,


	AlgorithmDialog_equal_weights,


	/**
	 * The AlgorithmDialog_error_ constants are separate values like all others. After
	 * fillMissingTranslationsWithDefaultValues, an untranslated one shows its own name, for
	 * example the text "AlgorithmDialog_error_rounding".
	 */
	AlgorithmDialog_error_cancelled,


	AlgorithmDialog_error_incorrect_tminmax,


	AlgorithmDialog_error_increase_gradient,


	AlgorithmDialog_error_logic,


	AlgorithmDialog_error_max_iterations,


	AlgorithmDialog_error_max_linesearch,


	AlgorithmDialog_error_max_step,


	AlgorithmDialog_error_min_step,


	AlgorithmDialog_error_out_of_interval,


	AlgorithmDialog_error_out_of_memory,


	AlgorithmDialog_error_rounding,


	AlgorithmDialog_error_unknown,


	AlgorithmDialog_error_width_too_small,


	AlgorithmDialog_factor,


	AlgorithmDialog_fimix_segmentation,


	AlgorithmDialog_group_datasets,


	AlgorithmDialog_individual,


	AlgorithmDialog_individual_changes,


	AlgorithmDialog_lohmoeller_scheme,


	AlgorithmDialog_mean_centered,


	AlgorithmDialog_mean_replacement,


	AlgorithmDialog_missing_value_algorithm,


	AlgorithmDialog_missing_values,


	AlgorithmDialog_mode_a,


	AlgorithmDialog_mode_b,


	/**
	 * AlgorithmDialog_out_of_memory and AlgorithmDialog_error_out_of_memory are distinct constants
	 * with distinct keys. An update to "AlgorithmDialog.out_of_memory" sets only the former.
	 */
	AlgorithmDialog_out_of_memory,


	AlgorithmDialog_models_are_not_comparable,


	AlgorithmDialog_more_info,


	AlgorithmDialog_no_sign_changes,


	AlgorithmDialog_none,


	AlgorithmDialog_number_of_steps_for_bottleneck_tables,


	AlgorithmDialog_one_tailed,


	AlgorithmDialog_pairwise_deletion,


	AlgorithmDialog_parallel_processing_failed,


	AlgorithmDialog_path,


	AlgorithmDialog_pca,


	AlgorithmDialog_percentile_bootstrap,


	AlgorithmDialog_pre_defined,


	AlgorithmDialog_processing_missing_values_for_scores_of_complete_data_set,


	AlgorithmDialog_processing_missing_values_for_scores_of_group_x,


	AlgorithmDialog_processing_missing_values_for_weighting_vector_x_of_complete_data_set,


	AlgorithmDialog_processing_missing_values_for_weighting_vector_x_of_group_y,


	AlgorithmDialog_progress,


	AlgorithmDialog_random_assignment,


	AlgorithmDialog_reading_score_matrix_of_complete_data_set,


	AlgorithmDialog_reading_score_matrix_of_group_x,


	AlgorithmDialog_reading_weighting_vector_x_of_complete_data_set,


	AlgorithmDialog_reading_weighting_vector_x_of_group_y,


	/**
	 * Any constant can be read through withParameters, which uses its current text as the pattern
	 * for String.format. A text holding "%d" given the number 30 shows 30 in place of the
	 * specifier. A text with a specifier but no matching argument makes withParameters fall back
	 * to the unformatted text.
	 */
	AlgorithmDialog_sample_size_too_small_there_must_be_at_least_x_cases_observations,


	AlgorithmDialog_setup,


	AlgorithmDialog_significance_level,


	AlgorithmDialog_singular_matrix_problem,


	AlgorithmDialog_standardized,


	AlgorithmDialog_start_calculation,


	AlgorithmDialog_stop_calculation,


	AlgorithmDialog_studentized_bootstrap,


	AlgorithmDialog_sum_of_all_construct_r_squares,


	AlgorithmDialog_sum_of_all_construct_weighted_r_squares,


	AlgorithmDialog_sum_of_squared_inner_and_outer_residuals,


	AlgorithmDialog_sum_of_squared_inner_residuals,


	AlgorithmDialog_sum_of_squared_outer_residuals,


	AlgorithmDialog_sum_of_target_construct_r_square,


	AlgorithmDialog_sum_of_target_construct_weighted_r_square,


	AlgorithmDialog_test_type,


	AlgorithmDialog_the_estimation_of_the_outer_weights_resulted_in_a_0_vector_for_the_latent_variable_x,


	/**
	 * Digits inside an identifier are matched literally, so the key must contain the same "4" at
	 * the same place. updateTranslation rewrites dots only and changes no other character.
	 */
	AlgorithmDialog_there_must_be_at_least_one_construct_with_at_least_4_inidicators_to_perform_cta_pls,


	AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs,


	AlgorithmDialog_this_algorithm_does_not_support_the_use_of_moderating_effects,


	AlgorithmDialog_this_algorithm_does_not_support_the_use_of_multi_level_moderator_constructs,


	AlgorithmDialog_this_algorithm_does_not_support_the_use_of_quadratic_effects,


	AlgorithmDialog_this_algorithm_does_not_support_unstandardized_results,


	AlgorithmDialog_this_algorithm_only_supports_raw_data_files_ff,


	AlgorithmDialog_this_algorithm_requires_a_binary_dependent_variable,


	AlgorithmDialog_this_model_only_supports_raw_data_files_ff,


	AlgorithmDialog_two_tailed,


	AlgorithmDialog_unstandardized,


	AlgorithmDialog_weight,


	AlgorithmDialog_weighting_vector,


	/**
	 * Every constant in this run, like all others, is cleared by resetAllTranslations. A text set
	 * here does not survive a reset and must be supplied again through updateTranslation.
	 */
	Algorithms_bootstrapping,


	Algorithms_cbsem_basic,


	Algorithms_cbsem_bootstrapping,


	Algorithms_confirmatory_tetrad_analysis_cta,


	Algorithms_consistent_multi_group_anaylsis_mga,


	Algorithms_consistent_permutation,


	Algorithms_consistent_pls_algorithm,


	Algorithms_consistent_pls_bootstrapping,


	Algorithms_finite_mixture_segmentation_fimix,


	Algorithms_gsca_basic,


	Algorithms_gsca_bootstrapping,


	Algorithms_importance_performance_map_analysis_ipma,


	Algorithms_logistic_regression,


	Algorithms_model_comparison,


	Algorithms_multi_group_anaylsis_mga,


	Algorithms_multiple_regression,


	Algorithms_multiple_regression_bootstrapping,


	Algorithms_nca_permutation,


	Algorithms_necessary_condition_analysis_nca,


	Algorithms_ord_bootstrapping_algorithm,


	Algorithms_ord_pls_algorithm,


	Algorithms_permutation,


	Algorithms_pls_algorithm,


	Algorithms_pls_predict,


	Algorithms_prediction_oriented_segmentations_pos,


	Algorithms_simple_path_analysis,


	Algorithms_simple_path_analysis_bootstrapping,


	AmosImportDialog_import_amos_file,


	AmosImportDialog_import_data,


	AmosImportDialog_info_msg,


	AmosImportDialog_yes_import_data,


	/**
	 * Application_there_are_unsaved_changes_ff and
	 * CloseActiveEditorHandler_there_are_unsaved_changes_ff share a suffix but are separate
	 * constants, so each key has to be supplied on its own.
	 */
	Application_there_are_unsaved_changes_ff,


	/**
	 * A key like "BootstrappingAlgorithm.calculating_r_square" maps to a constant in this run.
	 * "BootstrappingAlgorithm.calculating.r.square" maps to the same constant, because every dot,
	 * not just the first, becomes an underscore.
	 */
	BootstrappingAlgorithm_amount_of_results,


	BootstrappingAlgorithm_bias,


	BootstrappingAlgorithm_bootstrapping_results,


	BootstrappingAlgorithm_box_plot_data,


	BootstrappingAlgorithm_calculating_ave,


	BootstrappingAlgorithm_calculating_composite_reliability,


	BootstrappingAlgorithm_calculating_cronbachs_alpha,


	BootstrappingAlgorithm_calculating_f_square,


	BootstrappingAlgorithm_calculating_htmt_criterion,


	BootstrappingAlgorithm_calculating_indirect_effects,


	BootstrappingAlgorithm_calculating_inner_weights,


	BootstrappingAlgorithm_calculating_lv_correlation,


	BootstrappingAlgorithm_calculating_lv_covariance,


	BootstrappingAlgorithm_calculating_model_decorations,


	BootstrappingAlgorithm_calculating_original_sample,


	BootstrappingAlgorithm_calculating_outer_loadings,


	BootstrappingAlgorithm_calculating_outer_weights,


	BootstrappingAlgorithm_calculating_r_square,


	BootstrappingAlgorithm_calculating_r_square_corrected,


	BootstrappingAlgorithm_calculating_specific_indirect_effects,


	BootstrappingAlgorithm_calculating_srmr_criterion,


	BootstrappingAlgorithm_calculating_total_effect,


	BootstrappingAlgorithm_calculating_uls_criterion,


	BootstrappingAlgorithm_calculating_outer_model_error_correlation,


	BootstrappingAlgorithm_calculating_outer_model_error_covariance,


	BootstrappingAlgorithm_calculating_inner_model_error_correlation,


	BootstrappingAlgorithm_calculating_inner_model_error_covariance,


	BootstrappingAlgorithm_complete_slower,


	BootstrappingAlgorithm_confidence_interval_method,


	BootstrappingAlgorithm_confidence_intervals,


	BootstrappingAlgorithm_confidence_intervals_bias_corrected,


	BootstrappingAlgorithm_running_saturated_model_fit,


	BootstrappingAlgorithm_running_estimated_model_fit,


	BootstrappingAlgorithm_fixed_seed,


	BootstrappingAlgorithm_frequency,


	BootstrappingAlgorithm_indirect_effects_histogram,


	BootstrappingAlgorithm_inner_model_p_values,


	BootstrappingAlgorithm_inner_model_t_values,


	BootstrappingAlgorithm_mean_stdev_t_values_p_values,


	BootstrappingAlgorithm_most_important_faster,


	/**
	 * BootstrappingAlgorithm_original_sample and BootstrappingAlgorithm_originial_sample are
	 * declared next to each other, differ by one letter and are two constants. A key reaches one
	 * or the other, never both.
	 */
	BootstrappingAlgorithm_original_sample,


	BootstrappingAlgorithm_originial_sample,


	BootstrappingAlgorithm_outer_model_and_p_values,


	BootstrappingAlgorithm_outer_model_and_t_values,


	BootstrappingAlgorithm_outer_model_p_values,


	BootstrappingAlgorithm_outer_model_t_values,


	BootstrappingAlgorithm_outer_weights_histogram,


	BootstrappingAlgorithm_p_values,


	BootstrappingAlgorithm_path_coefficients_and_p_values,


	BootstrappingAlgorithm_path_coefficients_and_t_values,


	BootstrappingAlgorithm_path_coefficients_histogram,


	BootstrappingAlgorithm_random_number_generator,


	BootstrappingAlgorithm_random_seed,


	BootstrappingAlgorithm_running_samples,


	BootstrappingAlgorithm_sample_mean,


	BootstrappingAlgorithm_samples,


	BootstrappingAlgorithm_standard_deviation,


	BootstrappingAlgorithm_subsamples,


	BootstrappingAlgorithm_t_statistics,


	BootstrappingAlgorithm_total_effects_histogram,


	BootstrappingAlgorithm_x_samples_failed,


	/**
	 * The fill step gives each constant that was never set exactly its identifier:
	 * CbsemBasicAlgorithm_agfi gets the text "CbsemBasicAlgorithm_agfi". The underscores stay
	 * intact, and the fill step never turns them back into dots.
	 */
	CbsemBasicAlgorithm_agfi,


	CbsemBasicAlgorithm_aic,


	CbsemBasicAlgorithm_alpha,


	CbsemBasicAlgorithm_alpha_constraints,


	CbsemBasicAlgorithm_alpha_design,


	CbsemBasicAlgorithm_apply_configured_starting_values,


	CbsemBasicAlgorithm_bartlett_scores,


	CbsemBasicAlgorithm_bartlett_scores_error_message,


	CbsemBasicAlgorithm_beta,


	CbsemBasicAlgorithm_beta_constraints,


	CbsemBasicAlgorithm_beta_design,


	CbsemBasicAlgorithm_bic,


	CbsemBasicAlgorithm_cfi,


	CbsemBasicAlgorithm_chisqr_df,


	CbsemBasicAlgorithm_correlation_matrix,


	CbsemBasicAlgorithm_covariance_matrix,


	CbsemBasicAlgorithm_cronbachs_alpha_standardized,


	CbsemBasicAlgorithm_cronbachs_alpha_unstandardized,


	CbsemBasicAlgorithm_degrees_of_freedom,


	CbsemBasicAlgorithm_delta,


	/**
	 * Names in this run mix lower case and capitals, and matching keeps case.
	 * "CbsemBasicAlgorithm.DWLS" reaches CbsemBasicAlgorithm_DWLS, while
	 * "CbsemBasicAlgorithm.dwls" fails and updateTranslation returns false.
	 */
	CbsemBasicAlgorithm_DWLS,


	CbsemBasicAlgorithm_epsilon,


	CbsemBasicAlgorithm_estimate_with_first_mv_intercept_fixed_to_zero,


	CbsemBasicAlgorithm_estimate_with_lv_means_fixed_to_zero,


	CbsemBasicAlgorithm_estimate_with_user_specified_constraints,


	CbsemBasicAlgorithm_estimated_correlation_matrix,


	CbsemBasicAlgorithm_estimated_covariance_matrix,


	CbsemBasicAlgorithm_estimated_parameter_overview,


	CbsemBasicAlgorithm_euclidean_norm_of_the_gradient,


	CbsemBasicAlgorithm_euclidean_norm_of_the_variables,


	CbsemBasicAlgorithm_factor_scores,


	CbsemBasicAlgorithm_factor_scores_error_message,


	CbsemBasicAlgorithm_gfi,


	CbsemBasicAlgorithm_GLS,


	CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff,


	CbsemBasicAlgorithm_imply_causal_indicator_variance_ff,


	CbsemBasicAlgorithm_imply_lv_correlations,


	CbsemBasicAlgorithm_inner_model_means_intercepts,


	CbsemBasicAlgorithm_iteration_statistics,


	CbsemBasicAlgorithm_lambda,


	CbsemBasicAlgorithm_lambda_constraints,


	CbsemBasicAlgorithm_lambda_design,


	CbsemBasicAlgorithm_line_search_step,


	CbsemBasicAlgorithm_list_standardized,


	CbsemBasicAlgorithm_list_unstandardized,


	CbsemBasicAlgorithm_mardias_multivariate_normality_test,


	CbsemBasicAlgorithm_matrix_standardized,


	CbsemBasicAlgorithm_matrix_unstandardized,


	CbsemBasicAlgorithm_max_iterations,


	CbsemBasicAlgorithm_mean_structure,


	CbsemBasicAlgorithm_ML,


	CbsemBasicAlgorithm_MLM,


	CbsemBasicAlgorithm_MLR,


	CbsemBasicAlgorithm_model_not_identified,


	CbsemBasicAlgorithm_model_not_supported_for_moderation,


	CbsemBasicAlgorithm_nfi,


	CbsemBasicAlgorithm_no_mean_structure_default,


	CbsemBasicAlgorithm_non_positive_definite_matrix,


	CbsemBasicAlgorithm_nu,


	CbsemBasicAlgorithm_nu_constraints,


	CbsemBasicAlgorithm_nu_design,


	CbsemBasicAlgorithm_null_model,


	CbsemBasicAlgorithm_number_of_model_parameters,


	CbsemBasicAlgorithm_number_of_observations,


	CbsemBasicAlgorithm_objective_function_value,


	CbsemBasicAlgorithm_optimization_did_not_converge,


	CbsemBasicAlgorithm_outer_loadings_overview,


	CbsemBasicAlgorithm_outer_model_error_terms,


	CbsemBasicAlgorithm_outer_model_means_intercepts,


	CbsemBasicAlgorithm_outer_weights_loadings,


	CbsemBasicAlgorithm_outer_weights_loadings_stand,


	CbsemBasicAlgorithm_outer_weights_overview,


	CbsemBasicAlgorithm_parameter_estimates,


	CbsemBasicAlgorithm_path_coefficients_overview,


	CbsemBasicAlgorithm_path_coefficients_stand,


	CbsemBasicAlgorithm_pgfi,


	CbsemBasicAlgorithm_psi,


	CbsemBasicAlgorithm_psi_constraints,


	CbsemBasicAlgorithm_psi_design,


	CbsemBasicAlgorithm_residual_covariance_matrix,


	CbsemBasicAlgorithm_rmsea,


	CbsemBasicAlgorithm_rmsea_lower_ci,


	CbsemBasicAlgorithm_rmsea_upper_ci,


	CbsemBasicAlgorithm_special_assumptions,


	CbsemBasicAlgorithm_specific_indirect_effects_stand,


	CbsemBasicAlgorithm_srmr,


	CbsemBasicAlgorithm_standard_errors,


	CbsemBasicAlgorithm_starting_value_strategy,


	CbsemBasicAlgorithm_starting_value_strategy_default,


	CbsemBasicAlgorithm_starting_value_strategy_one_zero,


	CbsemBasicAlgorithm_tenBerge_scores,


	CbsemBasicAlgorithm_tenBerge_scores_error_message,


	CbsemBasicAlgorithm_theta,


	CbsemBasicAlgorithm_theta_constraints,


	CbsemBasicAlgorithm_theta_design,


	CbsemBasicAlgorithm_thurstone_scores,


	CbsemBasicAlgorithm_tli,


	CbsemBasicAlgorithm_total_effects_stand,


	CbsemBasicAlgorithm_total_indirect_effects_stand,


	CbsemBasicAlgorithm_ULS,


	CbsemBasicAlgorithm_WLS,


	/**
	 * More CbsemBootstrapping_ constants are declared near the end of the list. Position makes no
	 * difference to lookup, since valueOf searches by name.
	 */
	CbsemBootstrapping_measurement_model_error_correlations,


	CbsemBootstrapping_measurement_model_error_covariances,


	CbsemBootstrapping_structural_model_error_correlations,


	CbsemBootstrapping_structural_model_error_covariances,


	CbsemBootstrapping_standardized_inner_model_p_values,


	CbsemBootstrapping_standardized_inner_model_t_values,


	CbsemBootstrapping_standardized_outer_model_and_p_values,


	CbsemBootstrapping_standardized_outer_model_and_t_values,


	CbsemBootstrapping_standardized_outer_model_p_values,


	CbsemBootstrapping_standardized_outer_model_t_values,


	CbsemBootstrapping_standardized_path_coefficients_and_p_values,


	CbsemBootstrapping_standardized_path_coefficients_and_t_values,


	CbsemBootstrapping_unstandardized_inner_model_p_values,


	CbsemBootstrapping_unstandardized_inner_model_t_values,


	CbsemBootstrapping_unstandardized_outer_model_and_p_values,


	CbsemBootstrapping_unstandardized_outer_model_and_t_values,


	CbsemBootstrapping_unstandardized_outer_model_p_values,


	CbsemBootstrapping_unstandardized_outer_model_t_values,


	CbsemBootstrapping_unstandardized_path_coefficients_and_p_values,


	CbsemBootstrapping_unstandardized_path_coefficients_and_t_values,


	CbsemConnectionDialog_constraint,


	CbsemConnectionDialog_start_value,


	/**
	 * The charts_ prefix begins with a lower-case letter, so "charts.color" reaches charts_color
	 * while "Charts.color" matches nothing. charts_min and charts_max, declared much further down,
	 * belong to the same key space.
	 */
	charts_actions,


	charts_apply_treshold,


	charts_category_gap,


	charts_color,


	charts_customize,


	charts_fill_color,


	charts_gaps,


	charts_grid,


	charts_horizontal_grid_line,


	charts_horizontal_zero_line,


	charts_label,


	charts_legend,


	charts_line_color,


	charts_line_width,


	charts_restore_defaults,


	charts_rotation,


	charts_save_as_new_default,


	charts_shape,


	charts_show_legend,


	charts_show_minor_tickmarks,


	charts_show_ticklabels,


	charts_show_tickmarks,


	charts_size,


	charts_tick_unit,


	charts_tick_unit_info,


	charts_treshold,


	charts_treshold_color,


	charts_vertical_grid_line,


	charts_vertical_zero_line,


	charts_x_axis,


	charts_y_axis,


	ChartSizeDialog_background_color,


	ChartSizeDialog_please_specify_the_size_of_the_copied_chart,


	ChartSizeDialog_setup_chart_size,


	CloseActiveEditorHandler_there_are_unsaved_changes_ff,


	/**
	 * Many common_ constants share wording with constants under other prefixes, for instance
	 * common_indicators and DataFileEditor_indicators. Each keeps its own text, and setting one
	 * never touches the other.
	 */
	common_algorithm,


	common_accurate,


	common_activate,


	common_active,


	common_and,


	common_apply,


	common_back,


	common_cancel,


	common_case_index,


	common_cases,


	common_change_log,


	common_clear,


	common_click,


	common_close,


	common_complete,


	common_confirm,


	common_convert,


	common_copy_to_clipboard,


	common_create,


	common_data_group,


	common_datafile,


	common_deactivate,


	common_deactivate_license,


	common_delete,


	common_insert,


	common_dont_save,


	common_edit,


	common_error,


	common_exit,


	common_export,


	common_filter,


	common_consolidating,


	common_generated_at,


	common_groups,


	common_import,


	common_inaccurate,


	common_indicators,


	common_indicator_covariances,


	common_indicator_correlations,


	common_infinite,


	common_info,


	common_install,


	common_install_update,


	common_keep,


	common_keybord_shortcut,


	common_missing,


	common_model,


	common_name,


	common_navigation,


	common_no,


	common_not_a_valid_number,


	common_not_available,


	common_not_licensed,


	common_ok,


	common_original,


	common_override,


	common_percent,


	common_please_chose,


	common_please_cite_the_use_of_solrirel,


	common_points,


	common_problem,


	common_project,


	common_remind_me_later,


	common_show_pricing,


	common_replacedBy,


	common_reset,


	common_results,


	common_retry,


	/**
	 * This name starts with a capital C, unlike the common_ constants around it.
	 * "common.run_x_again" fails, and only "Common.run_x_again" or the identifier itself reaches
	 * this constant.
	 */
	Common_run_x_again,


	common_save,


	common_saved,


	common_seconds,


	common_setup,


	common_sort,


	common_status,


	common_stop,


	common_submit,


	common_switch,


	common_target,


	common_timestamp,


	common_variable_name,


	common_very_accurate,


	common_warning,


	common_workspace,


	common_x_of_y,


	common_x_done,


	common_yes,


	common_you,


	CommonWidgets_select_all,


	CompareEditor_choose_result,


	CompareEditor_synchronize_navigation,


	CompareEditor_toggle_orientation,


	CompatibilityWarningDialog_compatibility_warning,


	CompatibilityWarningDialog_do_not_show_this_warning_again,


	CompatibilityWarningDialog_warning_msg,


	ConfigurationDialog_alphabetically,


	ConfigurationDialog_calculation_and_weighting,


	ConfigurationDialog_caption_in_model,


	ConfigurationDialog_caption_in_report,


	ConfigurationDialog_captions_must_not_be_empty,


	ConfigurationDialog_configuration,


	/**
	 * ConfigurationDialog_Folded has a capital F after the underscore, so the key must match it
	 * exactly, as "ConfigurationDialog.Folded".
	 */
	ConfigurationDialog_Folded,


	ConfigurationDialog_indicator_alignment,


	ConfigurationDialog_indicator_sort_order,


	ConfigurationDialog_margin,


	ConfigurationDialog_mean_centered,


	ConfigurationDialog_mean_or_intercept,


	ConfigurationDialog_order_in_datafile,


	ConfigurationDialog_order_in_graphical_model,


	ConfigurationDialog_orthogonalization,


	ConfigurationDialog_product_indicator,


	ConfigurationDialog_standardized,


	ConfigurationDialog_start_value,


	ConfigurationDialog_two_stage,


	ConfigurationDialog_unstandardized,


	ConfigurationDialog_variance,


	ConnectionDecoration_arrow,


	ConnectionDecoration_diamond,


	ConnectionDecoration_filled_arrow,


	ConnectionDecoration_none,


	ConnectionDecoration_rectangle,


	ConnectionDecoration_source_decoration,


	ConnectionDecoration_target_decoration,


	CopyGraphDialog_copy_graph,


	CopyGraphDialog_hide_comments,


	/**
	 * The key "csv.target.selector.clipboard", with dots between all words, ends up as
	 * csv_target_selector_clipboard, because replaceAll rewrites each dot. The prefix of a name
	 * has no special standing in the lookup.
	 */
	csv_target_selector_clipboard,


	csv_target_selector_external_file,


	csv_target_selector_project,


	csv_target_selector_text,


	DataFileEditor_clear_groups_confirmation,


	DataFileEditor_comma,


	DataFileEditor_cramer_van_mises_p_value,


	DataFileEditor_cramer_van_mises_test_statistic,


	DataFileEditor_data_groups,


	DataFileEditor_double_quotes,


	DataFileEditor_equals,


	DataFileEditor_excel_csv,


	DataFileEditor_excess_kurtosis,


	DataFileEditor_indicator_correlations,


	DataFileEditor_indicator_covariances,


	DataFileEditor_indicators,


	DataFileEditor_is_between,


	DataFileEditor_is_greater_than,


	DataFileEditor_is_lower_than,


	DataFileEditor_is_not_between,


	DataFileEditor_is_not_equal_to,


	DataFileEditor_mean,


	DataFileEditor_median,


	DataFileEditor_missing,


	DataFileEditor_missing_values,


	DataFileEditor_none,


	DataFileEditor_nr,


	DataFileEditor_number_of_observations_used,


	DataFileEditor_observed_max,


	DataFileEditor_observed_min,


	DataFileEditor_raw_data,


	DataFileEditor_raw_data_first_n_of,


	DataFileEditor_samples,


	DataFileEditor_scale_max,


	DataFileEditor_scale_min,


	DataFileEditor_semicolon,


	DataFileEditor_single_quotes,


	DataFileEditor_skewness,


	DataFileEditor_source_file_error_msg,


	DataFileEditor_space,


	DataFileEditor_standard_deviation,


	DataFileEditor_tabulator,


	DataFileEditor_type,


	/**
	 * A digit may follow an underscore inside a Java identifier. The key
	 * "DataGroupDialog.1_term_is_not_set_up_correctly" maps to this constant like any other.
	 */
	DataGroupDialog_1_term_is_not_set_up_correctly,


	DataGroupDialog_add_term,


	/**
	 * DataGroupDialog_AND and DataGroupDialog_OR are upper case after the underscore, so their
	 * keys must be too.
	 */
	DataGroupDialog_AND,


	DataGroupDialog_configure_a_data_group,


	DataGroupDialog_group_name,


	DataGroupDialog_indicator,


	DataGroupDialog_link_multiple_terms,


	DataGroupDialog_operator,


	DataGroupDialog_OR,


	DataGroupDialog_please_provide_a_group_name,


	DataGroupDialog_value,


	DataGroupDialog_x_terms_are_not_set_up_correctly,


	DataGroupGenerationDialog_cartesian_product_indicators,


	DataGroupGenerationDialog_generate_data_groups,


	DataGroupGenerationDialog_minimum_cases_per_group,


	DataGroupGenerationDialog_name_pattern,


	DataGroupGenerationDialog_name_pattern_must_contain_all_placeholders,


	DataGroupGenerationDialog_no_matching_groups_found,


	DataGroupGenerationDialog_please_choose_at_least_one_group_column,


	DataGroupGenerationDialog_your_datafile_does_not_contain_any_appropriate_data_column_warning,


	DeleteProjectDialog_archive,


	DeleteProjectDialog_delete,


	DeleteProjectDialog_delete_project_x,


	DeleteProjectDialog_do_you_really_want_to_delete_the_project,


	DeleteProjectDialog_you_could_also_archive_the_project_instead_to_be_able_to_restore_it_later,


	Editor_correlation_connection,


	/**
	 * EditorType_ names end in capitals: "EditorType.PLS" reaches EditorType_PLS, and
	 * "EditorType.pls" does not.
	 */
	EditorType_CBSEM,


	EditorType_GSCA,


	EditorType_MULTIPLE_REGRESSION,


	EditorType_PLS,


	EditorType_PROCESS,


	EditSettingsHandler_edit_settings,


	ExcelExportDialog_excel_export,


	ExcelExportDialog_exclude_large_matrices,


	ExcelExportDialog_number_format,


	ExcelExportDialog_plain_layout,


	ExcelExportDialog_render_graphs,


	ExcelExportDialog_render_model_image,


	Export_back_to_navigation,


	Export_charts,


	Export_export_not_possible,


	Export_matrix_left_out_because_it_was_too_big_x_rows_and_y_columns,


	Export_navigation,


	Export_show,


	Export_solrirel_report,


	Export_unfortunately_the_export_was_not_sucessful_please_check_if_ff,


	ExportImageToClipboardHandler_image_export_not_successful,


	ExportImageToClipboardHandler_unfortunately_the_export_did_not_ff,


	FileChooser_all,


	FileChooser_amos_file,


	FileChooser_choose_file,


	FileChooser_csv,


	FileChooser_ibm_spss,


	FileChooser_image_file,


	FileChooser_microsoft_excel,


	FileChooser_solrirel_project_file,


	FileValidation_contains_invalid_character,


	FileValidation_is_already_used,


	FileValidation_must_not_be_blank,


	FimixAlgorithm_after_n_iterations,


	FimixAlgorithm_aic_akaikes_information_criterion,


	/**
	 * FimixAlgorithm_aic3_modified_aic_with_factor_3 and
	 * FimixAlgorithm_aic4_modified_aic_with_factor_4 differ only in their digits, and each key
	 * maps to exactly one of them.
	 */
	FimixAlgorithm_aic3_modified_aic_with_factor_3,


	FimixAlgorithm_aic4_modified_aic_with_factor_4,


	FimixAlgorithm_bic_bayesian_information_criterion,


	FimixAlgorithm_caic_consistent_aic,


	FimixAlgorithm_converged,


	FimixAlgorithm_delta,


	FimixAlgorithm_deltac,


	FimixAlgorithm_discrete_segment_assignment,


	FimixAlgorithm_duration_seconds,


	FimixAlgorithm_en_entropy_statistic_normed,


	FimixAlgorithm_error_segment_too_small,


	FimixAlgorithm_fimix_intercepts,


	/**
	 * Long names are stored as given. The fill step copies this whole identifier into the text, so
	 * an untranslated constant shows all of it.
	 */
	FimixAlgorithm_fimix_pls_can_be_executed_several_times_and_selects_the_solution_with_the_best_lnl_value_to_avoid_local_optima,


	FimixAlgorithm_fimix_probabilities_of_segment_membership,


	FimixAlgorithm_fimix_residual_variances,


	FimixAlgorithm_final_partition,


	FimixAlgorithm_hq_hannan_quinn_criterion,


	FimixAlgorithm_initial_partition,


	FimixAlgorithm_intercept,


	FimixAlgorithm_iteration,


	FimixAlgorithm_iterations_used,


	FimixAlgorithm_latent_variable_scores,


	FimixAlgorithm_lnl_development,


	FimixAlgorithm_lnl_loglikelihood,


	FimixAlgorithm_lnlc_loglikelihood,


	FimixAlgorithm_maximum_iterations,


	FimixAlgorithm_mdl5_minimum_description_length_with_factor_5,


	FimixAlgorithm_model_selection_criteria,


	FimixAlgorithm_nec_normalized_entropy_criterion,


	FimixAlgorithm_nfi_non_fuzzy_index,


	FimixAlgorithm_not_converged,


	FimixAlgorithm_number_of_repetitions,


	FimixAlgorithm_number_of_segments,


	FimixAlgorithm_r_square,


	FimixAlgorithm_rep,


	FimixAlgorithm_repetition_nr,


	FimixAlgorithm_running_fimix_repetitions,


	FimixAlgorithm_segment_sizes,


	FimixAlgorithm_status,


	FimixAlgorithm_status_of_repetitions,


	FimixAlgorithm_stop_criterion,


	FimixAlgorithm_variance,


	FontSizeHandler_decrease_font_size,


	FontSizeHandler_increase_font_size,


	GlobalWarning_cbsem_bootstrapping_samples_failed,


	GscaBasicAlgorithm_construct_model,


	GscaBasicAlgorithm_indicator_construct_model,


	GscaBasicAlgorithm_fit,


	GscaBasicAlgorithm_afit,


	GscaBasicAlgorithm_fitm,


	GscaBasicAlgorithm_fits,


	GscaBasicAlgorithm_gfi,


	ImportAmosFileHandler_import_amos_file,


	ImportDataFileDialog_add_random_indicator,


	ImportDataFileDialog_define_a_mv_marker_txt,


	ImportDataFileDialog_your_marker_matches_txt,


	ImportDataFileDialog_bulk_change,


	ImportDataFileDialog_change_settings,


	ImportDataFileDialog_csv_file_settings,


	ImportDataFileDialog_csv_import,


	ImportDataFileDialog_delimiter_character,


	ImportDataFileDialog_duplicate_alias_message,


	ImportDataFileDialog_encoding,


	ImportDataFileDialog_escape_character,


	ImportDataFileDialog_excel_import,


	ImportDataFileDialog_excel_settings,


	ImportDataFileDialog_import,


	ImportDataFileDialog_locale,


	ImportDataFileDialog_max,


	ImportDataFileDialog_mean,


	ImportDataFileDialog_min,


	ImportDataFileDialog_missing,


	ImportDataFileDialog_name,


	ImportDataFileDialog_observed_max,


	ImportDataFileDialog_observed_min,


	ImportDataFileDialog_scale,


	ImportDataFileDialog_setup_scales,


	ImportDataFileDialog_sheet_name,


	ImportDataFileDialog_spss_import,


	ImportDataFileDialog_standard_deviation,


	ImportDataFileDialog_target_location,


	ImportDataFileDialog_update,


	ImportedDataFileNameDialog_import_datafile,


	ImportedDataFileNameDialog_importing_file_x,


	ImportedProjectNameDialog_import_project,


	ImportedProjectNameDialog_importing_file_x,


	/**
	 * indicators_ is lower case and separate from the IndicatorView_ prefix that follows.
	 * "indicators.all" reaches indicators_all, while "IndicatorView.all" matches no constant.
	 */
	indicators_all,


	indicators_unused,


	indicators_used,


	IndicatorView_all_indicators_are_used,


	IndicatorView_best_correlation,


	IndicatorView_blank,


	IndicatorView_correlation,


	IndicatorView_correlations_not_calculated_please_reanalyze_your_data,


	IndicatorView_datafile_corrupted,


	IndicatorView_datafile_not_selected,


	IndicatorView_datafile_size_not_licensed,


	IndicatorView_details_has_values_between_ff,


	IndicatorView_index_asc,


	IndicatorView_index_desc,


	IndicatorView_name_asc,


	IndicatorView_name_desc,


	IndicatorView_no_indicator_available,


	IndicatorView_no_indicators_are_used,


	IndicatorView_remove_filter,


	IndicatorView_the_best_correlation_is_ff,


	IndicatorView_the_correlation_is_ff,


	IpaAlgorithm_assembling_report,


	IpaAlgorithm_constant,


	IpaAlgorithm_construct_performances_for_x,


	IpaAlgorithm_construct_total_effects,


	IpaAlgorithm_construct_total_effects_for_x,


	IpaAlgorithm_determining_exogenous_latent_variables,


	IpaAlgorithm_determining_exogenous_manifest_variables,


	IpaAlgorithm_importance_performance_map,


	IpaAlgorithm_importance_performance_map_x_constructs,


	IpaAlgorithm_importance_performance_map_x_indicators,


	IpaAlgorithm_importance_total_effects,


	IpaAlgorithm_indicator_data_rescaled,


	IpaAlgorithm_indicator_performances_for_x,


	IpaAlgorithm_indicator_total_effects,


	IpaAlgorithm_indicator_total_effects_for_x,


	IpaAlgorithm_intercepts,


	IpaAlgorithm_ipma_results,


	IpaAlgorithm_lv_performances,


	IpaAlgorithm_mv_performances,


	IpaAlgorithm_original,


	IpaAlgorithm_original_outer_weights,


	IpaAlgorithm_original_path_coefficients,


	IpaAlgorithm_original_total_effects,


	IpaAlgorithm_performance,


	IpaAlgorithm_rescaled,


	IpaAlgorithm_rescaled_lv_scores,


	IpaAlgorithm_rescaled_mv_scores,


	IpaAlgorithm_rescaled_outer_weights,


	IpaAlgorithm_running_pls,


	IpaAlgorithm_target_construct,


	IpaAlgorithm_target_construct_missing,


	/**
	 * Every constant in this long run follows the same rules as the rest: null until set, its own
	 * name after the fill step, and null again after resetAllTranslations.
	 */
	LicenseDialog_activate_professional_license,


	LicenseDialog_activated_on_another_computer,


	LicenseDialog_all_slots_occupied,


	LicenseDialog_allowed_use_time_limit_is_reached,


	LicenseDialog_an_error_occured,


	LicenseDialog_by_registering_you_agree_to_our_terms_and_conditions,


	LicenseDialog_check_your_local_system_date,


	LicenseDialog_choose_your_license,


	LicenseDialog_close_solrirel,


	LicenseDialog_computer_id,


	LicenseDialog_confirm_free_student,


	LicenseDialog_confirm_free_trial,


	LicenseDialog_confirm_license_reset,


	LicenseDialog_confirmation_token,


	LicenseDialog_confirmation_token_text,


	LicenseDialog_connect_to_a_local_license_server,


	LicenseDialog_contact_your_local_admin,


	LicenseDialog_could_not_connect_msg,


	LicenseDialog_email_mandatory,


	LicenseDialog_enter_a_license_key,


	LicenseDialog_enter_new_license,


	LicenseDialog_expires,


	LicenseDialog_expires_in_days,


	LicenseDialog_first_name,


	LicenseDialog_floating_license,


	LicenseDialog_forget_license_anyway,


	LicenseDialog_free_trial_option,


	LicenseDialog_free_trial_option_description,


	LicenseDialog_i_aggree_to_receiving_additional_marketing_communication,


	LicenseDialog_internet_connection_problem,


	LicenseDialog_invalid_license_key,


	LicenseDialog_keep_license,


	LicenseDialog_last_name,


	LicenseDialog_license_could_not_be_changed,


	LicenseDialog_license_deactivation_not_possible,


	LicenseDialog_license_deactivation_not_possible_msg_1,


	LicenseDialog_license_deactivation_not_possible_msg_2,


	LicenseDialog_license_expired,


	LicenseDialog_license_expired_msg_1,


	LicenseDialog_license_expired_msg_2,


	LicenseDialog_license_is_in_use,


	LicenseDialog_license_key,


	LicenseDialog_license_key_not_valid,


	LicenseDialog_license_key_text,


	LicenseDialog_license_not_found_on_server,


	LicenseDialog_license_feature_not_found_on_server,


	LicenseDialog_license_not_valid_yet,


	LicenseDialog_license_reset_confirmation_token_text,


	LicenseDialog_license_server,


	LicenseDialog_license_server_is_not_available,


	LicenseDialog_license_server_needs_upgrade,


	LicenseDialog_license_server_not_set_up_correctly,


	LicenseDialog_license_server_text,


	LicenseDialog_license_type,


	LicenseDialog_license_validation_is_disabled,


	LicenseDialog_license_was_issued_for_another_computer,


	LicenseDialog_license_was_issued_for_another_software_version,


	LicenseDialog_licensee,


	LicenseDialog_licensing_options,


	LicenseDialog_loading,


	LicenseDialog_loading_text,


	LicenseDialog_migration_not_possible,


	LicenseDialog_migration_not_possible_msg_1,


	LicenseDialog_migration_not_possible_msg_2,


	LicenseDialog_next_connection_attempt_in_ff,


	LicenseDialog_perpetual_expires_never,


	LicenseDialog_please_check_your_system_date_and_time,


	LicenseDialog_professional_option,


	LicenseDialog_professional_option_description,


	LicenseDialog_reactivate_license,


	LicenseDialog_reclaim_license_msg,


	LicenseDialog_register_for_free_student_license,


	LicenseDialog_register_for_free_trial,


	LicenseDialog_solrirel_license,


	LicenseDialog_spam_text,


	LicenseDialog_start_working,


	LicenseDialog_student_option,


	LicenseDialog_student_option_description,


	LicenseDialog_switch_license,


	LicenseDialog_this_is_a_trial_key_for_solrirel3_ff,


	LicenseDialog_this_is_an_invalid_server_address_ff,


	LicenseDialog_this_is_not_a_valid_license_key,


	LicenseDialog_unkown_error,


	LicenseDialog_you_are_blocked,


	LicenseDialog_your_current_license,


	/**
	 * Licensedialog_your_current_license, with a lower-case d, and
	 * LicenseDialog_your_current_license just above are two constants.
	 * "LicenseDialog.your_current_license" sets only the one with the capital D.
	 */
	Licensedialog_your_current_license,


	LicenseErrorDialog_exit,


	LicenseErrorDialog_try_again,


	/**
	 * LineShape and LineStyle have no underscore, so their keys contain no dot and pass replaceAll
	 * unchanged. LineStyle and LineStyle_dashed are still two separate constants.
	 */
	LineShape,
	LineStyle,
	LineStyle_dashed,
	LineStyle_dotted,
	LineStyle_solid,


	LockedFeatureDialog_feature_locked,


	LockedFeatureDialog_feature_message,


	LockedFeatureDialog_open_website,


	LogisticRegressionAlgorithm_aic,


	LogisticRegressionAlgorithm_bic,


	LogisticRegressionAlgorithm_coefficients,


	LogisticRegressionAlgorithm_coefficients_and_pvalues,


	LogisticRegressionAlgorithm_confusion_matrix,


	LogisticRegressionAlgorithm_cox_and_snell_r_square,


	LogisticRegressionAlgorithm_deviance,


	LogisticRegressionAlgorithm_estimated_model,


	LogisticRegressionAlgorithm_estimation_summary,


	LogisticRegressionAlgorithm_exp_B,


	LogisticRegressionAlgorithm_loglik_difference,


	LogisticRegressionAlgorithm_logLikelihood,


	LogisticRegressionAlgorithm_mcfadden_r_square,


	LogisticRegressionAlgorithm_nagelkerke_r_square,


	LogisticRegressionAlgorithm_needs_binary_dependent_variable,


	LogisticRegressionAlgorithm_null_model,


	LogisticRegressionAlgorithm_percentage_correct,


	LogisticRegressionAlgorithm_predicted_value,


	LogisticRegressionAlgorithm_predictions_and_probabilities,


	LogisticRegressionAlgorithm_probabilities,


	LogisticRegressionAlgorithm_probabilities_descriptives,


	LogisticRegressionAlgorithm_value,


	LogisticRegressionAlgorithm_wald,


	LogisticRegressionAlgorithm_z_statistic,


	/**
	 * main_menu_ names have several underscores, and a source may write any of them as dots.
	 * "main.menu.file.save", "main_menu.file_save" and "main_menu_file_save" all reach
	 * main_menu_file_save.
	 */
	main_menu_calculate,


	main_menu_change_setup,


	main_menu_edit,


	main_menu_edit_align_indicators_bottom,


	main_menu_edit_align_indicators_left,


	main_menu_edit_align_indicators_right,


	main_menu_edit_align_indicators_top,


	main_menu_edit_align_selected_elements,


	main_menu_edit_align_selected_elements_bottom,


	main_menu_edit_align_selected_elements_left,


	main_menu_edit_align_selected_elements_right,


	main_menu_edit_align_selected_elements_top,


	main_menu_edit_copy_resource,


	main_menu_edit_delete_resource,


	main_menu_edit_match_height,


	main_menu_edit_match_width,


	main_menu_edit_paste_resource,


	main_menu_edit_preferences,


	main_menu_edit_rename,


	main_menu_edit_select_all,


	main_menu_export,


	main_menu_file_archive_project,


	main_menu_file_create_new_project,


	main_menu_file_duplicate,


	main_menu_file_exit,


	main_menu_file_export_as_image,


	main_menu_file_export_project,


	main_menu_file_import_data_file,


	main_menu_file_import_project_from_backup_file,


	main_menu_file_import_projects_from_folder,


	main_menu_file_print,


	main_menu_file_restore_project_from_archive,


	main_menu_file_save,


	main_menu_files,


	main_menu_info_about,


	main_menu_info_switch_license,


	main_menu_invert_connection,


	main_menu_invert_measurement_model,


	/**
	 * A second group of language constants, starting at main_menu_language_bulgarian, is appended
	 * near the end of the list. Both groups answer to the same key form.
	 */
	main_menu_language_arabic,


	main_menu_language_bengali,


	main_menu_language_chinese_simplified,


	main_menu_language_chinese_traditional,


	main_menu_language_croatian,


	main_menu_language_czech,


	main_menu_language_english,


	main_menu_language_french,


	main_menu_language_german,


	main_menu_language_hebrew,


	main_menu_language_hindi,


	main_menu_language_indonesian,


	main_menu_language_italian,


	main_menu_language_japanese,


	main_menu_language_join_translation_team,


	main_menu_language_korean,


	main_menu_language_kurdish,


	main_menu_language_malay,


	main_menu_language_norwegian,


	main_menu_language_persian,


	main_menu_language_polish,


	main_menu_language_portuguese,


	main_menu_language_portuguese_brazilian,


	main_menu_language_romanian,


	main_menu_language_russian,


	main_menu_language_spanish,


	main_menu_language_swedish,


	main_menu_language_thai,


	main_menu_language_turkish,


	main_menu_language_urdu_india,


	main_menu_language_urdu_pakistan,


	main_menu_language_vietnamese,


	main_menu_show_memory_consumption,


	main_menu_view_hide_indicators,


	main_menu_view_show_indicators,


	/**
	 * mainmenu_compare_reports has no underscore between main and menu. Only
	 * "mainmenu.compare_reports" or "mainmenu_compare_reports" reaches it, and
	 * "main.menu.compare.reports" matches nothing.
	 */
	mainmenu_compare_reports,


	MainToolbar_add_data_group,


	MainToolbar_calculate,


	MainToolbar_clear_data_groups,


	MainToolbar_comment,


	MainToolbar_connect,


	MainToolbar_control_variable,


	MainToolbar_delete,


	MainToolbar_error_term,


	MainToolbar_gaussian_copula,


	MainToolbar_generate_data_groups,


	MainToolbar_intercept,


	MainToolbar_latent_variable,


	MainToolbar_moderating_effect,


	MainToolbar_new_cbsem_model,


	MainToolbar_new_gsca_model,


	MainToolbar_new_multiple_regression_model,


	MainToolbar_new_path_model,


	MainToolbar_new_process_model,


	MainToolbar_no_saved_reports_msg,


	MainToolbar_quadratic_effect,


	MainToolbar_redo,


	MainToolbar_saved_reports,


	MainToolbar_select,


	MainToolbar_undo,


	MainToolbar_unsaved_reports,


	MemoryInfoDialog_message1,


	MemoryInfoDialog_message2,


	MemoryInfoDialog_message3,


	MemoryInfoDialog_title,


	MgaAlgorithm_assembling_output,


	MgaAlgorithm_at_least_one_datagroup_a_must_be_chosen,


	MgaAlgorithm_at_least_one_datagroup_b_must_be_chosen,


	MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen,


	MgaAlgorithm_bootstrapping_results,


	MgaAlgorithm_bootstrapping_x_groups,


	MgaAlgorithm_calculating_original_samples_for_x_groups,


	MgaAlgorithm_combining_x_with_y_groups,


	MgaAlgorithm_confidence_intervals_bias_corrected,


	MgaAlgorithm_diff_x_y,


	MgaAlgorithm_groups_a,


	MgaAlgorithm_groups_b,


	MgaAlgorithm_indicator_data_groups,


	MgaAlgorithm_mean_x,


	MgaAlgorithm_original_x,


	MgaAlgorithm_p_value_new_x_vs_y,


	MgaAlgorithm_p_value_original_x_vs_y,


	MgaAlgorithm_p_value_x_vs_y,


	MgaAlgorithm_p_values_x,


	MgaAlgorithm_parametric_test,


	MgaAlgorithm_pls_mga,


	MgaAlgorithm_stdev_x,


	MgaAlgorithm_t_value_x_vs_y,


	MgaAlgorithm_t_values_x,


	MgaAlgorithm_welch_satterthwait_test,


	ModelComparison_BIC_Comparison,


	ModelComparison_Comparison_model_file,


	ModelComparison_File_needs_to_be_selected_does_not_exist,


	ModelComparison_Model1,


	ModelComparison_Model1_Akaike,


	ModelComparison_Model1_BIC,


	ModelComparison_Model1_MAE,


	ModelComparison_Model1_RMSE,


	ModelComparison_Model2,


	ModelComparison_Model2_Akaike,


	ModelComparison_Model2_BIC,


	ModelComparison_Model2_MAE,


	ModelComparison_Model2_RMSE,


	ModelComparison_MV_prediction_comparison_between_Model1_and_Model2,


	/**
	 * ModelType_PROCESS_MODEL_CONTROL_VARIABLE keeps underscores between its upper-case words, so
	 * the key "ModelType.PROCESS.MODEL.CONTROL.VARIABLE" also reaches it.
	 */
	ModelType_DEPENDENT_VARIABLE,


	ModelType_ERROR_TERM,


	ModelType_GAUSSIAN_COPULA,


	ModelType_INDEPENDENT_VARIABLE,


	ModelType_INTERCEPT,


	ModelType_LATENT_VARIABLE,


	ModelType_MANIFEST_VARIABLE,


	ModelType_PROCESS_MODEL_CONTROL_VARIABLE,


	ModelType_QUADRATIC_EFFECT,



	MultipleRegressionAlgorithm_actual_values,


	MultipleRegressionAlgorithm_breusch_pagan_test,


	MultipleRegressionAlgorithm_collinearity_statistics,


	MultipleRegressionAlgorithm_condition_index,


	MultipleRegressionAlgorithm_data,


	MultipleRegressionAlgorithm_Descriptives,


	MultipleRegressionAlgorithm_df,


	MultipleRegressionAlgorithm_durbin_watson_test,


	MultipleRegressionAlgorithm_eigenvalue,


	MultipleRegressionAlgorithm_error,


	MultipleRegressionAlgorithm_F,


	MultipleRegressionAlgorithm_heteroskedasticity_consistent_standard_errors_hc3,


	MultipleRegressionAlgorithm_heteroskedasticity_consistent_standard_errors_hc4,


	MultipleRegressionAlgorithm_intercept,


	MultipleRegressionAlgorithm_mean_square,


	MultipleRegressionAlgorithm_normal_data_quantiles,


	MultipleRegressionAlgorithm_normal_standard_errors,


	MultipleRegressionAlgorithm_normal_theoretical_quantiles,


	MultipleRegressionAlgorithm_p_value,


	MultipleRegressionAlgorithm_predicted_values,


	MultipleRegressionAlgorithm_predicted_vs_actual,


	MultipleRegressionAlgorithm_predicted_vs_residuals,


	MultipleRegressionAlgorithm_qq_plot,


	MultipleRegressionAlgorithm_regression,


	MultipleRegressionAlgorithm_residual_autocorrelation_plot,


	MultipleRegressionAlgorithm_residual_histogram,


	MultipleRegressionAlgorithm_residual_values,


	MultipleRegressionAlgorithm_residuals,


	MultipleRegressionAlgorithm_SE,


	MultipleRegressionAlgorithm_standard_error_type,


	MultipleRegressionAlgorithm_standardized_coefficients,


	MultipleRegressionAlgorithm_standardized_coefficients_and_p_values,


	MultipleRegressionAlgorithm_standardized_coefficients_and_t_values,


	MultipleRegressionAlgorithm_standardized_residuals,


	MultipleRegressionAlgorithm_sum_square,


	MultipleRegressionAlgorithm_summary_anova,


	MultipleRegressionAlgorithm_summary_coefficients,


	MultipleRegressionAlgorithm_t_value,


	MultipleRegressionAlgorithm_test_statistic,


	MultipleRegressionAlgorithm_total,


	MultipleRegressionAlgorithm_unstandardized_coefficients,


	MultipleRegressionAlgorithm_unstandardized_coefficients_and_p_values,


	MultipleRegressionAlgorithm_unstandardized_coefficients_and_t_values,


	MultipleRegressionAlgorithm_vif,


/**
 * MultipleRegressionBootstrappingAlgorithm_ and MultipleRegressionAlgorithm_ are separate prefixes
 * even though both begin with MultipleRegression, so the key must carry the full prefix.
 */
MultipleRegressionBootstrappingAlgorithm_unstandardized_coefficients_histogram,



	MultipleRegressionBootstrappingAlgorithm_standardized_coefficients_histogram,


	/**
	 * Nca_CE_FDH and Nca_CR_FDH mix an upper-case middle part into this run, and each part of the
	 * key must keep its case, as in "Nca.CE_FDH_effect_size".
	 */
	Nca_abs_inefficiency,


	Nca_accuracy,


	Nca_bottlenecktable_for_this_ceiling_line_not_available,


	Nca_bottlenecktables,


	Nca_CE_FDH,


	Nca_CE_FDH_bottlenecktables,


	Nca_CE_FDH_effect_size,


	Nca_ceiling_line_chart,


	Nca_ceiling_line_effect_size,


	Nca_ceiling_lines,


	Nca_chart_performance_msg,


	Nca_charts,


	Nca_condition_inefficiency,


	Nca_corner_tables,


	Nca_counts,


	Nca_CR_FDH,


	Nca_CR_FDH_bottlenecktables,


	Nca_CR_FDH_effect_size,


	Nca_effect_size,


	Nca_intercept,


	Nca_nn,


	Nca_obs_above_ceiling,


	Nca_observations,


	Nca_outcome_inefficiency,


	Nca_percentiles,


	Nca_rel_inefficiency,


	Nca_slope,


	Nca_values,


	NcaPermutation_CE_FDH_effect_size_and_p_value,


	NcaPermutation_CR_FDH_effect_size_and_p_value,


	NcaPermutation_original_effect_size,


	NcaPermutation_permutations,


	NewDatafileDialog_file_name,


	NewDatafileDialog_select_columns,


	NewModelFileNameDialog_create_a_new_data_file,


	NewModelFileNameDialog_create_a_new_model_file,


	NewModelFileNameDialog_file_name,


	NewModelFileNameDialog_model_type,


	NewModelFileNameDialog_project,


	NewProjectNameDialog_create_a_new_project,


	/**
	 * notification_ constants come in pairs ending in _ff and _title. Each member of a pair is
	 * independent, and the fill step reports any member left without text.
	 */
	notification_action_applied_ff,


	notification_action_applied_title,


	notification_action_problem_ff,


	notification_action_problem_title,


	notification_clipboard_ff,


	notification_clipboard_title,


	notification_datafile_ff,


	notification_datafile_title,


	notification_file_ff,


	notification_file_title,


	PastedFileNameDialog_copy_of,


	PastedFileNameDialog_paste_file,


	PastedProjectNameDialog_a_project_x_already_exists,


	PastedProjectNameDialog_copy_of_x,


	PastedProjectNameDialog_paste_project,


	PathModelEditor_align_adjust,


	PathModelEditor_an_unexpected_error_occured,


	PathModelEditor_available_data_files,


	PathModelEditor_border,


	PathModelEditor_canvas,


	PathModelEditor_categorical_indicators_cannot_be_used,


	PathModelEditor_coloring,


	PathModelEditor_connection_between,


	PathModelEditor_consistent_algorithms,


	PathModelEditor_construct_model_name_must_be_unique,


	PathModelEditor_construct_report_name_must_be_unique,


	PathModelEditor_control_variables_can_only_be_connected_to_endogenous_constructs,


	PathModelEditor_correlations_not_allowed_for_endogenous_lvs,


	PathModelEditor_correlations_not_allowed_for_reflective_mvs,


	PathModelEditor_corrupted_file_warning_msg,


	PathModelEditor_defaults,


	PathModelEditor_delete_results,


	PathModelEditor_error_terms_are_already_correlated,


	/**
	 * PathmodelEditor_formative uses a lower-case m, unlike the PathModelEditor_ constants around
	 * it, so its key needs the same spelling, "PathmodelEditor.formative".
	 * PathmodelEditor_measurement_model, PathmodelEditor_reliability and
	 * PathmodelEditor_weighting_mode follow the same rule.
	 */
	PathmodelEditor_formative,


	PathModelEditor_formative_mv_may_only_be_connected_to_one_lv,


	PathModelEditor_higher_order_constructs_need_at_least_2_successor_constructs,


	PathModelEditor_hint_comment_tool,


	PathModelEditor_hint_connection_tool_cbsem,


	PathModelEditor_hint_connection_tool_gsca,


	PathModelEditor_hint_connection_tool_pls,


	PathModelEditor_hint_connection_tool_process,


	PathModelEditor_hint_control_variable_tool,


	PathModelEditor_hint_correlation_tool,


	PathModelEditor_hint_error_term_tool,


	PathModelEditor_hint_gaussian_copula_tool,


	PathModelEditor_hint_latent_variable_tool,


	PathModelEditor_hint_moderating_effect_tool,


	PathModelEditor_hint_quadratic_effect_tool,


	PathModelEditor_hint_regression_intercept_tool,


	/**
	 * The hint_selection_tool_ constants carry numeric parts such as 3_1 and 4_2. The key
	 * "PathModelEditor.hint_selection_tool_4.2" also turns into
	 * PathModelEditor_hint_selection_tool_4_2, since the dot between the digits is rewritten too.
	 */
	PathModelEditor_hint_selection_tool_1,


	PathModelEditor_hint_selection_tool_2,


	PathModelEditor_hint_selection_tool_3,


	PathModelEditor_hint_selection_tool_3_1,


	PathModelEditor_hint_selection_tool_4,


	PathModelEditor_hint_selection_tool_4_1,


	PathModelEditor_hint_selection_tool_4_2,


	PathModelEditor_hint_selection_tool_4_3,


	PathModelEditor_hint_trash_tool,


	PathModelEditor_how_to,


	PathModelEditor_independent_variables_are_missing,


	PathModelEditor_indicators,


	PathModelEditor_line,


	PathmodelEditor_measurement_model,


	PathModelEditor_mixed,


	PathModelEditor_mixed_measurement_models_not_suppported,


	PathModelEditor_model_not_correct_ff,


	PathModelEditor_no_data_available,


	PathModelEditor_no_data_file,


	PathModelEditor_only_one_intercept_is_allowed,


	PathModelEditor_open_current_report,


	PathModelEditor_ordinal_algorithms,


	PathModelEditor_path_model_invalid,


	PathModelEditor_problems,


	PathModelEditor_recalculate_automatically,


	PathModelEditor_reflective,


	PathmodelEditor_reliability,


	PathModelEditor_rename_help_text,


	PathModelEditor_restore_default_look_and_feel,


	PathModelEditor_restore_default_label_positions,


	PathModelEditor_restricted_data_files,


	PathModelEditor_restricted_data_files_message,


	PathModelEditor_results,


	PathModelEditor_s_results,


	PathModelEditor_s_results_calculated_with_on,


	PathModelEditor_select_dataset,


	PathModelEditor_shape,


	PathModelEditor_show_special_markers,


	PathModelEditor_standard_algorithms,


	PathModelEditor_text,


	PathModelEditor_the_combination_of_different_interaction_effects_is_not_possible,


	PathModelEditor_the_dependent_variable_is_missing,


	PathModelEditor_the_indicator_is_already_used_for_another_variable,


	PathModelEditor_the_model_is_incomplete,


	PathModelEditor_the_model_needs_some_constraints,


	PathModelEditor_the_variable_constraints_are_specified_inconsistently,


	PathModelEditor_the_variable_is_not_connected_to_the_dependent_variable,


	PathModelEditor_there_are_more_than_one_dependent_variables,


	PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables,


	PathModelEditor_this_connection_is_not_allowed,


	PathModelEditor_this_connection_is_not_supported,


	PathModelEditor_this_connection_is_part_of_a_cycle,


	PathModelEditor_this_correlation_is_not_supported,


	PathModelEditor_this_error_term_is_unnecessary,


	PathModelEditor_this_latent_variable_has_no_indicators,


	PathModelEditor_this_latent_variable_is_not_connected_to_other_latent_variables,


	PathModelEditor_this_latent_variable_uses_indicators_with_different_scale_types,


	PathModelEditor_this_manifest_variable_is_already_connected_to_the_same_latent_variable,


	PathModelEditor_this_manifest_variable_is_already_used,


	PathModelEditor_this_manifest_variable_is_used_in_different_measurment_model_types,


	PathModelEditor_this_manifest_variable_os_not_connected_to_a_latent_variable,


	PathModelEditor_this_variable_has_no_error_term,


	PathModelEditor_this_variable_is_part_of_an_incoherent_graph,


	PathModelEditor_toggle_alignment_tools,


	PathModelEditor_tools,


	PathmodelEditor_weighting_mode,


	PathModelEditor_your_current_path_model_is_invalid_please_take_a_look_at_the_red_model_elements,


	PathModelEditor_zoom,


	PathModelEditorToolbar_apply_black_and_white_colors,


	PathModelEditorToolbar_apply_default_colors,


	PathModelEditorToolbar_assign_to_background,


	PathModelEditorToolbar_assign_to_border,


	PathModelEditorToolbar_assign_to_inner_text,


	PathModelEditorToolbar_bold,


	PathModelEditorToolbar_decrease_border_size,


	PathModelEditorToolbar_increase_border_size,


	PathModelEditorToolbar_italic,
	PathModelEditorToolbar_underline,


	PermutationAlgorithm_assembling_results,


	PermutationAlgorithm_calculating_original_samples_for_the_two_groups,


	PermutationAlgorithm_correlation_permutation_mean,


	PermutationAlgorithm_group_a,


	PermutationAlgorithm_group_a_must_not_be_null,


	PermutationAlgorithm_group_b,


	PermutationAlgorithm_group_b_must_not_be_null,


	PermutationAlgorithm_groups_must_be_different,


	PermutationAlgorithm_histogram,


	PermutationAlgorithm_indicator_data_groups,


	PermutationAlgorithm_micom,


	PermutationAlgorithm_original_correlation,


	PermutationAlgorithm_original_difference,


	PermutationAlgorithm_original_y,


	PermutationAlgorithm_permutation_mean_difference,


	PermutationAlgorithm_permutation_p_values,


	PermutationAlgorithm_permutations,


	PermutationAlgorithm_running_permutations,


	PermutationAlgorithm_sample_x,


	PermutationAlgorithm_samples,


	PermutationAlgorithm_step_2,


	PermutationAlgorithm_step_3a,


	PermutationAlgorithm_step_3b,


	/**
	 * Digits in these names are matched as text. "PlsAlgorithm.alpha_5_power_90" maps to
	 * PlsAlgorithm_alpha_5_power_90 and has no link to the three sibling constants.
	 */
	PlsAlgorithm_alpha_1_power_80,


	PlsAlgorithm_alpha_1_power_90,


	PlsAlgorithm_alpha_5_power_80,


	PlsAlgorithm_alpha_5_power_90,


	PlsAlgorithm_apply_for_all_indicators,


	PlsAlgorithm_at_mean,


	PlsAlgorithm_at_minus_1_sd,


	PlsAlgorithm_at_plus_1_sd,


	PlsAlgorithm_average_variance_extracted_ave_chart,


	PlsAlgorithm_calculating_report_matrices_and_charts,


	PlsAlgorithm_chi_square,


	PlsAlgorithm_collinearity_statistinc_vif,


	PlsAlgorithm_composite_reliability_chart,


	PlsAlgorithm_cronbachs_alpha_chart,


	PlsAlgorithm_cross_loadings,


	PlsAlgorithm_copula_for_binary_variable_not_supported,


	PlsAlgorithm_varying_copula_not_possible_for_non_disjunct_binary_variables,


	PlsAlgorithm_d_G,


	PlsAlgorithm_d_ULS,


	PlsAlgorithm_discriminant_validity,


	PlsAlgorithm_empirical_correlation_matrix,


	PlsAlgorithm_empirical_covariance_matrix,


	PlsAlgorithm_estimated_correlation_matrix,


	PlsAlgorithm_estimated_model,


	PlsAlgorithm_f_square,


	PlsAlgorithm_fit_summary,


	PlsAlgorithm_fornell_larcker_criterion,


	PlsAlgorithm_heterotrait_monotrait_ratio_htmt,


	PlsAlgorithm_heterotrait_monotrait_ratio_htmt_chart,


	PlsAlgorithm_heterotrait_monotrait_ratio_htmt_list,


	PlsAlgorithm_heterotrait_monotrait_ratio_htmt_matrix,


	PlsAlgorithm_initial_weight,


	PlsAlgorithm_vary_copula_ff,


	PlsAlgorithm_inner_model_correlation,


	PlsAlgorithm_inner_model_descriptives,


	PlsAlgorithm_inner_model_scores,


	PlsAlgorithm_inner_residual,


	PlsAlgorithm_iteration,


	PlsAlgorithm_latent_variable_correlations,


	PlsAlgorithm_latent_variable_covariances,


	PlsAlgorithm_min,


	PlsAlgorithm_model_fit,


	PlsAlgorithm_model_selection_criteria,


	PlsAlgorithm_mv_descriptives,


	PlsAlgorithm_nfi,


	PlsAlgorithm_outer_loadings_standardized,


	PlsAlgorithm_outer_model_correlation,


	PlsAlgorithm_outer_model_descriptives,


	PlsAlgorithm_outer_model_scores,


	PlsAlgorithm_outer_residual,


	PlsAlgorithm_post_hoc_minimum_sample_size,


	PlsAlgorithm_r_square_adjusted,


	PlsAlgorithm_r_square_adjusted_chart,


	PlsAlgorithm_r_square_chart,


	PlsAlgorithm_reliability_and_validity,


	PlsAlgorithm_reset,


	PlsAlgorithm_running_first_stage,


	PlsAlgorithm_running_pls_iterations_at_most_x,


	PlsAlgorithm_running_second_stage,


	PlsAlgorithm_saturated_correlation_matrix,


	PlsAlgorithm_saturated_model,


	PlsAlgorithm_setup_individual_weights_below_ff,


	PlsAlgorithm_simple_slope_analysis,


	PlsAlgorithm_srmr,


	PlsAlgorithm_stop_criterion_changes,


	PlsAlgorithm_these_results_only_exists_for_PLS_SEM_with_raw_data,


	PlsAlgorithm_type_of_results,


	PlsAlgorithm_vif,


	PlsAlgorithm_weighting_scheme,


	/**
	 * PlscAlgorithm_ differs from PlsAlgorithm_ by one letter and forms its own key space.
	 * PlscAlgorithm_calculating_report_matrices_and_charts and
	 * PlsAlgorithm_calculating_report_matrices_and_charts are two constants.
	 */
	PlscAlgorithm_calculating_initial_pls_results,


	PlscAlgorithm_calculating_report_matrices_and_charts,


	PlscAlgorithm_ci,


	PlscAlgorithm_correcting_initial_pls_results_for_plsc,


	PlscAlgorithm_correction_value_c,


	PlscAlgorithm_mult,


	PlscAlgorithm_rho_a,


	PlscAlgorithm_rho_a_chart,


	PosAlgorithm_average_weigthed_r2,


	PosAlgorithm_change_in_objective_criterion,


	PosAlgorithm_group,


	PosAlgorithm_group_assignment,


	PosAlgorithm_initial_path_coefficients,


	PosAlgorithm_initial_separation,


	PosAlgorithm_initital_partition,


	PosAlgorithm_iterations_used,


	PosAlgorithm_matrix_groups_is_empty,


	PosAlgorithm_maximum_iterations,


	PosAlgorithm_number,


	PosAlgorithm_objective_criterion,


	PosAlgorithm_optimization_criterion,


	PosAlgorithm_optimizing_segmentation_solution,


	PosAlgorithm_original_indirect_effects,


	PosAlgorithm_original_outer_loadings,


	PosAlgorithm_original_outer_weights,


	PosAlgorithm_original_path_coefficients,


	PosAlgorithm_original_sample_r_square,


	PosAlgorithm_original_total_effects,


	PosAlgorithm_percentage,


	PosAlgorithm_pos_settings,


	PosAlgorithm_pre_segmentation,


	PosAlgorithm_search_depth,


	PosAlgorithm_search_depth_used,


	PosAlgorithm_segment_sizes,


	PosAlgorithm_segment_sizes_relative,


	PosAlgorithm_segment_sizes_total,


	PosAlgorithm_separating_values_to_x_groups,


	PosAlgorithm_target_construct,


	PosAlgorithm_there_are_x_matrices,


	PosAlgorithm_usage_statistics,


	PosAlgorithm_use_pre_segmentation_in_the_first_round,


	PostitDialog_add_image,


	PostitDialog_image_file_not_found,


	PostitDialog_images,


	PostitDialog_markup,


	PostitDialog_preview,


	PostitDialog_syntax,


	PostitDialog_syntax_ff,


	PostitDialog_wrong_image_syntax,


	/**
	 * Predict_ names mix capitals, as in Predict_LM, Predict_IA and Predict_PLS_LV_predictions,
	 * and each key must reproduce these capitals.
	 */
	Predict_average_loss_difference,


	Predict_Calculating_nfold_predictive_cross_validation,


	Predict_CVPAT,


	Predict_LM,


	Predict_IA,


	Predict_IA_loss,


	Predict_LM_loss,


	Predict_LM_MV_prediction_residuals,


	Predict_LM_MV_predictions,


	Predict_lv_prediction_summary,


	Predict_lv_predictions_and_residuals,


	Predict_MAE,


	Predict_mv_prediction_summary,


	Predict_mv_predictions_and_residuals,


	Predict_no_of_repetitions,


	Predict_number_of_folds,


	Predict_overall,


	Predict_p_value,


	Predict_PLS,


	Predict_PLS_loss,


	Predict_PLS_LV_prediction_residuals,


	Predict_PLS_LV_predictions,


	Predict_PLS_LV_residual_histogram,


	Predict_PLS_MV_prediction_residuals,


	Predict_PLS_MV_predictions,


	Predict_PLS_MV_residual_histogram,


	Predict_PLS_prediction_descriptives,


	Predict_PLS_residual_descriptives,


	Predict_PLS_vs_IA,


	Predict_PLS_vs_LM,


	Predict_plspredict_settings,


	Predict_Q2,


	Predict_RMSE,


	Predict_t_value,


	/**
	 * PreferencesDialog_querty and PreferencesDialog_quertz differ in their last letter and are
	 * two keys. PreferencesDialog_US and PreferencesDialog_US_no_zero are likewise separate.
	 */
	PreferencesDialog_azerty,


	PreferencesDialog_check_file_versions_before_saving,


	PreferencesDialog_decimal_places,


	PreferencesDialog_europe,


	PreferencesDialog_europe_no_zero,


	PreferencesDialog_exclude_very_large_result_matrices_from_results_reports,


	PreferencesDialog_flip_window_orientation,


	PreferencesDialog_keyboard_layout,


	PreferencesDialog_default_font,


	PreferencesDialog_language,


	PreferencesDialog_locale,


	PreferencesDialog_preferences,


	PreferencesDialog_processors_for_parallel_computing,


	PreferencesDialog_querty,


	PreferencesDialog_quertz,


	PreferencesDialog_restart_question,


	PreferencesDialog_theme,


	PreferencesDialog_US,


	PreferencesDialog_US_no_zero,


	ProcessAlgorithm_at_one,


	ProcessAlgorithm_at_zero,


	ProcessAlgorithm_binary,


	ProcessAlgorithm_conditional_direct_effects,


	ProcessAlgorithm_conditional_indirect_effects,


	ProcessAlgorithm_conditional_on,


	ProcessAlgorithm_consider_control_variables_in_calculation,


	ProcessAlgorithm_continuous,


	ProcessAlgorithm_control_variables,


	ProcessAlgorithm_focal_variables,


	ProcessBootstrapping_calculating_conditional_direct_effects,


	ProcessBootstrapping_calculating_conditional_indirect_effects,


	ProcessBootstrapping_calculating_specific_indirect_effects,


	ProcessBootstrapping_calculating_total_indirect_effects,


	Progress_calculating_statistics,


	Progress_counting_hits,


	Progress_creating_datafile,


	Progress_datagroup_export,


	Progress_datagroup_generation,


	Progress_excel_export,


	Progress_generating_datagroups,


	Progress_html_export,


	Progress_importing_datafile,


	Progress_processing_group,


	Progress_reading_data,


	Progress_rendering,


	Progress_rendering_charts,


	Progress_updating_datafile,


	Progress_writing_data,


	ProjectAndFileSelector_file_name,


	ProjectAndFileSelector_project,


	ProjectExplorer_are_you_sure_you_want_to_delete_file_x,


	ProjectExplorer_browse,


	/**
	 * projectexplorer_ in lower case and ProjectExplorer_ in mixed case are two key spaces that
	 * interleave in this list. "ProjectExplorer.choose_workspace" does not reach
	 * projectexplorer_choose_workspace.
	 */
	projectexplorer_choose_workspace,


	projectexplorer_collapse_all_projects,


	ProjectExplorer_could_not_open_file,


	ProjectExplorer_create_model,


	ProjectExplorer_deselect_all,


	projectexplorer_expand_all_projects,


	ProjectExplorer_file_could_not_be_deleted,


	ProjectExplorer_file_type_not_supported,


	ProjectExplorer_import_datafile,


	ProjectExplorer_import_projects,


	ProjectExplorer_not_supported,


	ProjectExplorer_please_choose_a_file,


	ProjectExplorer_projects,


	ProjectExplorer_recent_workspaces,


	ProjectExplorer_select_all,


	ProjectExplorer_select_root_directory,


	ProjectExplorer_unfortunately_an_error_occured_and_the_file_was_not_deleted,


	ProjectExplorer_unsuitable_workspace_folder,


	ProjectExplorer_you_have_not_selected_a_workspace_yet,


	ProjectExplorer_your_current_workspace_is,


	RenameResourceDialog_rename_file,


	RenameResourceDialog_rename_project,


	/**
	 * Report_, ReportCommons_, ReportEditor_ and reporting_ are four distinct prefixes. Report_yes
	 * and Report_no are separate from common_yes and common_no.
	 */
	Report_algorithm_to_handle_missing_data,


	Report_base_data,


	Report_batch_algorithm,


	Report_binary_variable_encoding,


	Report_complexity,


	Report_confidence_interval_method,


	Report_confirmatory_tetrad_analysis,


	Report_consider_control_variables,


	Report_construct_outer_weighting_mode,


	Report_data_metric,


	Report_data_setup,


	Report_density_histrogram,


	Report_execution_log,


	Report_final_results,


	Report_general_settings,


	Report_generate_results_per_sample,


	Report_graphic,


	Report_graphical_output,


	Report_group_size,


	Report_groups_a,


	Report_groups_b,


	Report_histograms,


	Report_importance_performance_map_analysis,


	Report_indicator_data_original,


	Report_initial_weight_for_x_y,


	Report_initial_weights,


	Report_inner_model,


	Report_interim_results,


	Report_latent_variable,


	Report_lower_bound_start,


	Report_lower_bound_stop,


	Report_max_number_of_iterations,


	Report_maximum_iterations,


	Report_model_comparison_algorithm,


	Report_multi_group_analysis,


	Report_no,


	Report_normal_distribution,


	Report_number_of_auto_select_fittest,


	Report_number_of_groups,


	Report_number_of_individuals,


	Report_number_of_repetitions,


	Report_number_of_segments,


	Report_omission_distance,


	Report_optimizer,


	Report_outer_model,


	Report_parallel_processing,


	Report_permutation_algorithm,


	Report_pls_algorithm,


	Report_plspms_algorithm,


	Report_probability_for_crossover,


	Report_probability_for_mutation,


	Report_probability_for_mutation_gen_transformation,


	Report_probability_for_reproducation,


	Report_processes,


	Report_quality_criteria,


	Report_report_x,


	Report_results,


	Report_samples,


	Report_seed,


	Report_segment_x,


	Report_settings,


	Report_significance_level,


	Report_stop_criterion,


	Report_stop_criterion_detr_impr,


	Report_stop_criterion_stage_1,


	Report_target_value,


	Report_test_type,


	Report_use_lohmoeller_settings,


	Report_weighting_scheme,


	Report_weighting_vector,


	Report_yes,


	ReportCommons_all_correlations,


	ReportCommons_all_covariances,


	ReportCommons_average_variance_extracted_ave,


	ReportCommons_bar_chart,


	ReportCommons_composite_reliability,


	ReportCommons_correlations,


	ReportCommons_covariancances_correlations,


	ReportCommons_covariances,


	ReportCommons_cronbachs_alpha,


	ReportCommons_descriptives,


	ReportCommons_diagonal,


	ReportCommons_group_assignments,


	ReportCommons_indicator,


	ReportCommons_indicator_data,


	ReportCommons_indicator_data_corellations,


	ReportCommons_indicator_data_standardized,


	ReportCommons_indirect_effects,


	ReportCommons_indirect_effects_samples,


	ReportCommons_inner_model_list,


	ReportCommons_inner_model_matrix,


	ReportCommons_latent_variable,


	ReportCommons_latent_variable_scores,


	ReportCommons_latent_variables,


	ReportCommons_list,


	ReportCommons_lv_scores,


	ReportCommons_manifest_variable_scores,


	ReportCommons_only_error_terms_correlation,


	ReportCommons_only_error_terms_covariance,


	ReportCommons_only_inner_and_outer_model_correlation,


	ReportCommons_only_inner_and_outer_model_covariance,


	ReportCommons_only_inner_model_correlation,


	ReportCommons_only_inner_model_covariance,


	ReportCommons_only_outer_model_correlation,


	ReportCommons_only_outer_model_covariance,


	ReportCommons_other,


	ReportCommons_outer_loadings,


	ReportCommons_outer_loadings_samples,


	ReportCommons_outer_model_list,


	ReportCommons_outer_model_matrix,


	ReportCommons_outer_weights,


	ReportCommons_outer_weights_loadings,


	ReportCommons_outer_weights_samples,


	ReportCommons_overview,


	ReportCommons_path_coefficients,


	ReportCommons_path_coefficients_samples,


	ReportCommons_probabilistic_assignments,


	ReportCommons_r_square,


	ReportCommons_residuals,


	ReportCommons_scores,


	ReportCommons_segment,


	ReportCommons_segment_assignments,


	ReportCommons_specific_indirect_effects,


	ReportCommons_the_model_contains_only_formative_constructs,


	@Deprecated ReportCommons_the_model_does_not_contain_indirect_effects,


	ReportCommons_total_effects,


	ReportCommons_total_effects_samples,


	ReportCommons_total_indirect_effects,


	ReportCommons_variances,


	ReportEditor_copy_to_excel,


	ReportEditor_copy_to_r,


	ReportEditor_create_datafile,


	ReportEditor_customize_chart_hint,


	ReportEditor_export_chart,


	ReportEditor_export_file_in_use_warning,


	ReportEditor_hide_chart_properties,


	ReportEditor_matrix,


	ReportEditor_outdated_solrirel_warning,


	ReportEditor_show_chart_properties,


	ReportFileNameDialog_report_exists_msg,


	ReportFileNameDialog_save_report,


	reporting_compare,


	reporting_graphical,


	reporting_report,


	ResultNavigationView_constructs,


	ResultNavigationView_correlations,


	ResultNavigationView_data_group,


	ResultNavigationView_data_file,


	ResultNavigationView_dependent,


	ResultNavigationView_error_terms,


	ResultNavigationView_excel,


	ResultNavigationView_group,


	ResultNavigationView_highlight_pathes,


	ResultNavigationView_html,


	ResultNavigationView_independent,


	ResultNavigationView_indicators,


	ResultNavigationView_inner_model,


	ResultNavigationView_off,


	ResultNavigationView_outer_model,


	ResultNavigationView_segment,


	ResultNavigationView_there_are_no_visual_results_ff,


	ResultNavigationView_use_absolute_values,


	ResultNavigationView_use_relative_values,


	RoutingStyle_curved,


	RoutingStyle_straight,


	/**
	 * SampleModel_ constants take an underscore, while the SampleModelType names that follow have
	 * none. "SampleModelType.Pls" would become SampleModelType_Pls, which is not declared, so that
	 * key must be written "SampleModelTypePls".
	 */
	SampleModel_ACSI,


	SampleModel_CBSEM,


	SampleModel_CFA,


	SampleModel_COR_REP_ADVANCED,


	SampleModel_COR_REP_PRIMER,


	SampleModel_ECSI,


	SampleModel_EMPLOYEE_RETENTION,


	SampleModel_LGM,


	SampleModel_LOGISTIC_REGRESSION,


	SampleModel_NCA_CORP_REP,


	SampleModel_NCA_TAM,


	SampleModel_OIP,


	SampleModel_PROCESS,


	SampleModel_GSCA_OI_VARIATIONS,


	SampleModel_GSCA_JOB_SATISFACTION,


	SampleModel_REGRESSION,


	SampleModel_REGRESSION_WITH_COPULA_SIMULATED,


	SampleModel_REGRESSION_WITH_COPULA_PARK_GUPTA,


	SampleModel_STYLE,


	SampleModel_TAM,


	SampleModel_UTAUT,


	SampleModelTypeCbsemCfa,


	SampleModelTypeGsca,


	SampleModelTypePls,


	SampleModelTypeRegression,


	SampleModelTypeProcess,


	SampleModelTypeOther,


	SampleModelTypeMulti,


	/**
	 * Scaletype_ is spelled with a lower-case t, so keys must be written "Scaletype.binary" and so
	 * on.
	 */
	Scaletype_binary,


	Scaletype_categorical,


	Scaletype_metric,


	Scaletype_none,


	Scaletype_ordinal,


	SelectNextLatentVariableHandler_select_next_construct,


	/**
	 * Shape and Shape_circle are both declared: the key "Shape" reaches the first and
	 * "Shape.circle" the second.
	 */
	Shape,
	Shape_circle,
	Shape_hexagon,
	Shape_octagon,
	Shape_rectangle,


	/**
	 * StartupWarning1 and StartupWarning2 end in digits with no separator, so their keys are the
	 * plain identifiers.
	 */
	StartupWarning1,





	StartupWarning2,
	TetradAlgorithm_alpha_adj,


	TetradAlgorithm_bias,


	TetradAlgorithm_calculate_non_redundant_tetrads,


	TetradAlgorithm_ci_low,


	TetradAlgorithm_ci_low_adj,


	TetradAlgorithm_ci_up,


	TetradAlgorithm_ci_up_adj,


	TetradAlgorithm_original_sample,


	TetradAlgorithm_p_values,


	TetradAlgorithm_sample_mean,


	TetradAlgorithm_standard_deviation,


	TetradAlgorithm_t_statistic,


	TetradAlgorithm_z1_1_minus_alpha,


	TetradAlgorithmWizardContribution_significance_level,


	TetradAlgorithmWizardContribution_subsamples,


	TetradAlgorithmWizardContribution_test_type,


	/**
	 * The four theme constants have no underscore at all. Like every constant, they return null
	 * from translation() until a text is stored.
	 */
	ThemeDark,
	ThemeDarkColorblindFriendly,
	ThemeLight,
	ThemeLightColorblindFriendly,


	Update_check_for_update,


	Update_download_update,


	Update_download_update_msg,


	Update_not_possible_msg,


	Update_up_to_date_msg,


	Update_update_could_not_be_downloaded_msg,


	Update_updating_msg,


	UpdateAvailableDialog_current_version,


	UpdateAvailableDialog_new_update_is_available,


	UpdateAvailableDialog_new_version,


	UpdateAvailableDialog_release_notes,


	UpdateAvailableDialog_this_update_is_free_ff,


	UpdateAvailableDialog_update_available,


	/**
	 * From WelcomeNewWorkspace on, constants are appended outside the alphabetical runs above.
	 * Lookup by valueOf is unaffected, but values() lists constants in declaration order, so these
	 * come last in the list fillMissingTranslationsWithDefaultValues returns. Inserting a constant
	 * earlier in the list shifts the ordinal() of every constant after it.
	 */
	WelcomeNewWorkspace,
	offline_activation_portal_ff,
	offline_activation,
	offline_activation_generate_activate_certificate,
	offline_activation_trigger_ff,
	ReportCommons_result_not_contained,
	PathModelEditor_press_enter_to_proceed,
	/**
	 * These language constants are declared apart from the main_menu_language_ run above. In
	 * values() order they follow WelcomeNewWorkspace and the offline_activation constants rather
	 * than their alphabetical neighbours.
	 */
	main_menu_language_bulgarian,
	main_menu_language_danish,
	main_menu_language_dutch,
	main_menu_language_estonian,
	main_menu_language_finnish,
	main_menu_language_greek,
	main_menu_language_hungarian,
	main_menu_language_lithuanian,
	main_menu_language_slovak,
	main_menu_language_slovenian,
	main_menu_language_ukrainian,
	CbsemBootstrapping_standardized_correlations_and_p_values,
	CbsemBootstrapping_standardized_correlations_and_t_values,
	CbsemBootstrapping_unstandardized_covariances_and_p_values,
	/**
	 * Several constants share one line from here on. Each comma-separated identifier is its own
	 * constant, so GenericIndicatorApproach and GenericIndicatorApproach_PRODUCT_INDICATORS are
	 * separate keys.
	 */
	CbsemBootstrapping_unstandardized_covariances_and_t_values, GenericIndicatorApproach,
	GenericIndicatorApproach_PRODUCT_INDICATORS, GenericIndicatorApproach_MEAN_CENTERING,
	GenericIndicatorApproach_DOUBLE_MEAN_CENTERING, GenericIndicatorApproach_ORTHOGONALIZATION,
	CbsemBasicAlgorithm_factor_loadings, CbsemBasicAlgorithm_factors,
	CbsemBasicAlgorithm_factor_loadings_standardized, CbsemBasicAlgorithm_indicator_weights,
	CbsemBasicAlgorithm_indicator_weights_standardized, CbsemBootstrapping_factor_correlations,
	/**
	 * Cbsem_only_ is a prefix of its own, apart from CbsemBasicAlgorithm_ and CbsemBootstrapping_,
	 * so its key must begin with "Cbsem." or "Cbsem_".
	 */
	CbsemBootstrapping_factor_covariances, Cbsem_only_factor_correlation, Cbsem_only_factor_covariance,
	Cbsem_only_indicator_correlation, Cbsem_only_indicator_covariance, Cbsem_only_factor_and_indicator_correlation,
	Cbsem_only_factor_and_indicator_covariance, CbsemBasicAlgorithm_indicator_data_original,
	CbsemBootstrapping_calculating_factor_loadings, CbsemBootstrapping_calculating_weights,
	CbsemBootstrapping_calculating_factor_correlations,
	CbsemBootstrapping_calculating_measurment_model_correlations,
	CbsemBootstrapping_calculating_measurment_model_covariances,
	CbsemBootstrapping_calculating_structural_model_correlations,
	/**
	 * Report_pca_algorithm and Algorithms_pca are declared here rather than inside the Report_ and
	 * Algorithms_ runs, and valueOf still finds them by name.
	 */
	CbsemBootstrapping_calculating_structural_model_covariances, Report_pca_algorithm, Algorithms_pca,
	PcaAlgorithm_eigenvalue, PcaAlgorithm_component_weights, PcaAlgorithm_component_eigenvalues, PcaAlgorithm_data, PcaAlgorithm_threshold,
	PcaAlgorithm_scree_plot, PcaAlgorithm_all_variables,PcaAlgorithm_variance_proportion,PcaAlgorithm_variance_cumulative,
	PcaAlgorithm_component, PcaAlgorithm_msa, PcaAlgorithm_kmo_statistics, PcaAlgorithm_component_loadings_unrotated,
	/**
	 * charts_min and charts_max join the charts_ key space declared much earlier, and
	 * MainToolbar_construct likewise joins MainToolbar_.
	 */
	MainToolbar_construct, charts_min, charts_max, CopyGraphDialog_override_background, CopyGraphDialog_export_format,
	common_theme, LicenseExpiresSoonDialog_headline,
	LicenseExpiresSoonDialog_text1,
	/**
	 * common_left, common_top, common_right and common_bottom extend the common_ run. Though
	 * declared on one line, they are four constants, each filled or reset on its own.
	 */
	LicenseExpiresSoonDialog_text2, common_left, common_top, common_right, common_bottom, main_menu_themes, 
	PathModelEditor_open_full_report,
	PathModelEditor_discard_results,
	/**
	 * Java allows a comma after the last constant before the semicolon, so a new constant can be
	 * added as one more line without editing this one.
	 */
	PathModelEditor_other_results,
	
	/**
	 * The semicolon ends the constant list, and fields and methods may only follow it.
	 */
	;
	/**
	 * Current display text of this constant; null means not yet translated, which is the state
	 * isNotTranslated tests and the fill step repairs. The field is not final. Each constant
	 * exists once per class loader, so a write through updateTranslation, reset or the fill step
	 * is seen by every later reader of that constant.
	 */
	private String translation;

	/**
	 * Walks values() in declaration order and stores each constant's own name as its text wherever
	 * the text is still null, collecting those constants in the returned list. Constants that
	 * already hold text are left alone. A second call right after the first returns an empty list,
	 * and a call after resetAllTranslations returns every constant. Example: if only common_ok has
	 * text, the list holds every other constant, and afterwards common_cancel reads
	 * "common_cancel".
	 */
	public static List<Translation> fillMissingTranslationsWithDefaultValues() {
		// A new list for each call, so what the caller does with it has no effect on the enum.
		List<Translation> missingByName = new ArrayList<>();
		for (Translation entry : Translation.values()) {
			// A constant counts as missing only while its text is null, so constants set through
			// updateTranslation pass this test untouched.
			if (entry.isNotTranslated()) {
				missingByName.add(entry);
				// name() is the identifier with underscores, never the dotted key, e.g.
				// "AlgorithmDialog__default_settings". It is never null, so after this step
				// isNotTranslated is false for the constant.
				entry.updateTranslationProperties(entry.name());
			}
		}
		// In values() order; empty when every constant already had text on entry.
		return missingByName;
	}

	/**
	 * Sets every constant's text back to null, so translation() and toString() return null again
	 * until new updates or a fill run. Clearing first means that texts absent from the next set of
	 * updates stay null and are picked up by the fill step, instead of keeping text from an
	 * earlier set.
	 */
	public static void resetAllTranslations() {
		// The private reset is reachable from here because the method reference sits inside the
		// enum itself.
		Arrays.stream(Translation.values()).forEach(Translation::reset);
	}

	/**
	 * Wraps a plain string in a LocalizedMessage without any lookup or storage, so no constant
	 * changes. The value is captured once and returned from every translation() call, and a null
	 * value gives a null translation.
	 */
	public static LocalizedMessage UNTRANSLATED(String value) {
		return new LocalizedMessage() {

			@Override
			public String name() {
				// Null instead of a key: only enum constants report a name, so such a message
				// carries no key.
				return null;
			}

			@Override
			public String translation() {
				// Returns the captured argument as is, with no formatting or lookup.
				return value;
			}

		};
	}

	/**
	 * Stores value as the text of the constant whose name equals key once every dot is replaced by
	 * an underscore, and reports whether such a constant exists. Example:
	 * ("AlgorithmDialog.automatic", "Auto") sets AlgorithmDialog_automatic and returns true.
	 * ("AlgorithmDialog.automatik", "Auto") matches no constant and returns false with nothing
	 * changed.
	 */
	public static boolean updateTranslation(String key, String value) {
		// The dot is escaped because replaceAll takes a regular expression; an unescaped "." would
		// match every character and turn the whole key into underscores. This call sits outside
		// the try, so a null key throws NullPointerException to the caller rather than returning
		// false. Nothing else is rewritten: spaces, hyphens or changes of case make the lookup
		// fail.
		key = key.replaceAll("\\.", "_");
		// valueOf throws IllegalArgumentException for a name with no constant, and catching
		// Throwable turns that, and any other failure, into a false result.
		try {
			// valueOf matches the whole name exactly, case included. On a match the value replaces
			// any earlier text, so with a repeated key the last call wins. A null value is stored
			// too, which leaves the constant counted as missing by the fill step.
			valueOf(key).updateTranslationProperties(value);
			// Reached only when valueOf found a constant and the value was stored.
			return true;
		} catch (Throwable e) {
			// The key is dropped without a trace, and the caller learns of it only through this
			// return value.
			return false;
		}
	}

	/**
	 * Only null counts as missing. Any stored string, including one equal to the constant's own
	 * name after a fill, counts as translated.
	 */
	private boolean isNotTranslated() {
		return translation == null;
	}

	/**
	 * Called by resetAllTranslations for each constant; clears the text of this one.
	 */
	private void reset() {
		translation = null;
	}

	/**
	 * Returns the text, not the identifier, so string concatenation and printing show the current
	 * text, or "null" while none is set. name() and valueOf still work with the identifier.
	 */
	@Override
	public String toString() {
		return translation();
	}

	/**
	 * Reads the field directly: null until a text is stored, then whatever updateTranslation or
	 * the fill step last wrote.
	 */
	@Override
	public String translation() {
		return translation;
	}

	/**
	 * The only write path for the field besides reset; updateTranslation and the fill step both go
	 * through it.
	 */
	private void updateTranslationProperties(String value) {
		this.translation = value;
	}

	/**
	 * Formats the current text as a String.format pattern with the given arguments and wraps the
	 * result as a LocalizedMessage whose name() is null. The JVM's default format locale applies,
	 * so the text "%.2f" with 1.5 gives "1.50" under an English locale and "1,50" under a German
	 * one. If formatting fails, for example on a null text, "%d" given a string, or "%s %s" given
	 * one argument, the returned message shows the unformatted text instead. Arguments beyond
	 * those the pattern uses are ignored.
	 */
	public LocalizedMessage withParameters(Object... parameters) {
		try {
			// Formatted once here, so the returned message is a snapshot that a later
			// updateTranslation on this constant does not change. A null text makes String.format
			// throw NullPointerException, which the catch below handles.
			String formatted = String.format(translation, parameters);
			return new LocalizedMessage() {

				@Override
				public String name() {
					// Formatted messages carry no key, like those from UNTRANSLATED.
					return null;
				}

				@Override
				public String translation() {
					// Returns the string captured when this message was created.
					return formatted;
				}

			};
		} catch (Throwable e) {
			// Reached on any Throwable from formatting, including IllegalFormatException
			// subclasses and the NullPointerException of a null text.
			return new LocalizedMessage() {

				@Override
				public String name() {
					return null;
				}

				@Override
				public String translation() {
					// Reads the constant's field on every call instead of capturing it. A message
					// created while the text was null therefore starts returning a text stored
					// later, still unformatted.
					return Translation.this.translation;
				}

			};
		}
	}

}
