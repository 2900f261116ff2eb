/*
 * Maps each model-estimation failure to an error code and a localized message, and turns it into
 * an AlgorithmException. Each constant stores its ErrorCode as a key. getMessage picks the
 * translated text by switching on the constant and fills placeholders from its arguments for four
 * of the errors. raise, throwError and createException build the exception from that message and
 * key, so both must exist for every constant.
 */
package com.solrirel.license6;

import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.integrity5.ErrorCode;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum ModelError {

    /* <editor-fold defaultstate="collapsed" desc="Error Type Definitions"> */
    SINGULAR_MATRIX(ErrorCode.SINGULAR_MATRIX),
    SEGMENT_TOO_SMALL(ErrorCode.SEGMENT_TOO_SMALL),
    CTA_PLS_NO_LV_WITH_4_OR_MORE_INDICATORS_EXIST(ErrorCode.CTA_PLS_NO_LV_WITH_4_OR_MORE_INDICATORS_EXIST),
    PARALLEL_PROCESSING_FAIlED(ErrorCode.PARALLEL_PROCESSING_FAIlED),
    OUT_OF_MEMORY(ErrorCode.OUT_OF_MEMORY),
    SAMPLE_SIZE_TOO_SMALL(ErrorCode.SAMPLE_SIZE_TOO_SMALL),
    ZERO_VECTOR_DURING_OUTER_WEIGHTS_ESTIMATION(ErrorCode.ZERO_VECTOR_DURING_OUTER_WEIGHTS_ESTIMATION),
    UNDEFINED_VALUES_DURING_OUTER_WEIGHTS_ESTIMATION(ErrorCode.UNDEFINED_VALUES_DURING_OUTER_WEIGHTS_ESTIMATION),
    UNEXPECTED_ERROR(ErrorCode.UNEXPECTED_ERROR),
    /**
     * The constant name and the ErrorCode name differ here, so a lookup by name alone will not
     * match the two.
     */
    PROBLEM_WITH_DATAFILE(ErrorCode.DATAFILE_PROBLEM),
    CBSEM_OPTIMIZATION_DID_NOT_CONVERGE(ErrorCode.CBSEM_OPTIMIZATION_DID_NOT_CONVERGE),
    CBSEM_NON_POSITIVE_DEFINITE_MATRIX(ErrorCode.CBSEM_NON_POSITIVE_DEFINITE_MATRIX),
    CBSEM_COVARIANCE_STRUCTURE_NOT_IDENTIFIED(ErrorCode.CBSEM_COVARIANCE_STRUCTURE_NOT_IDENTIFIED),
    CBSEM_MEAN_STRUCTURE_NOT_IDENTIFIED(ErrorCode.CBSEM_MEAN_STRUCTURE_NOT_IDENTIFIED),
    CBSEM_MIXED_AND_EMPTY_CONSTRUCTS_NOT_ALLOWED_IN_MODERATION(ErrorCode.CBSEM_MIXED_AND_EMPTY_CONSTRUCTS_NOT_ALLOWED_IN_MODERATION),
    MODELS_NOT_COMPARABLE(ErrorCode.MODELS_NOT_COMPARABLE),
    COPULA_FOR_BINARY_VARIABLE(ErrorCode.COPULA_FOR_BINARY_VARIABLE),
    COPULA_BINARY_NOT_DISJUNCT(ErrorCode.COPULA_BINARY_NOT_DISJUNCT);

    /**
     * The ErrorCode given to each constant, kept apart from the translated text and attached
     * unchanged to every exception this enum builds.
     */
    private final DisplayNamed messageKey;

    private ModelError(DisplayNamed messageKey) {
        this.messageKey = messageKey;
    }
    /* </editor-fold> */

    /* <editor-fold defaultstate="collapsed" desc="Get Error Message"> */
    public LocalizedMessage getMessage(Object... args) {
        // Only SAMPLE_SIZE_TOO_SMALL, the two outer-weights errors and MODELS_NOT_COMPARABLE pass
        // args to withParameters. Every other case ignores args. For example,
        // SAMPLE_SIZE_TOO_SMALL.getMessage(30) puts 30 into the message's x placeholder.
        switch (this) {
            case SINGULAR_MATRIX:
                return Translation.AlgorithmDialog_singular_matrix_problem;
            case SEGMENT_TOO_SMALL:
                return Translation.AlgorithmDialog_a_segment_became_too_small_during_the_calculation;
            case CTA_PLS_NO_LV_WITH_4_OR_MORE_INDICATORS_EXIST:
                return Translation.AlgorithmDialog_there_must_be_at_least_one_construct_with_at_least_4_inidicators_to_perform_cta_pls;
            case PARALLEL_PROCESSING_FAIlED:
                return Translation.AlgorithmDialog_parallel_processing_failed;
            case OUT_OF_MEMORY:
                return Translation.AlgorithmDialog_out_of_memory;
            case SAMPLE_SIZE_TOO_SMALL:
                return Translation.AlgorithmDialog_sample_size_too_small_there_must_be_at_least_x_cases_observations.withParameters(args);
            case ZERO_VECTOR_DURING_OUTER_WEIGHTS_ESTIMATION:
                return Translation.AlgorithmDialog_the_estimation_of_the_outer_weights_resulted_in_a_0_vector_for_the_latent_variable_x.withParameters(args);
            case UNDEFINED_VALUES_DURING_OUTER_WEIGHTS_ESTIMATION:
                return Translation.AlgorithmDialog_an_error_occured_during_the_outside_estimation_for_latent_variable_x.withParameters(args);
            case UNEXPECTED_ERROR:
                return Translation.AlgorithmDialog_an_unexpected_error_occured;
            case PROBLEM_WITH_DATAFILE:
                return Translation.AlgorithmDialog_check_your_datafile;
            case CBSEM_OPTIMIZATION_DID_NOT_CONVERGE:
                return Translation.CbsemBasicAlgorithm_optimization_did_not_converge;
            case CBSEM_NON_POSITIVE_DEFINITE_MATRIX:
                return Translation.CbsemBasicAlgorithm_non_positive_definite_matrix;
            case CBSEM_COVARIANCE_STRUCTURE_NOT_IDENTIFIED:
                return Translation.CbsemBasicAlgorithm_model_not_identified;
            // The covariance and mean identification errors share one text, so only their message
            // keys tell them apart.
            case CBSEM_MEAN_STRUCTURE_NOT_IDENTIFIED:
                return Translation.CbsemBasicAlgorithm_model_not_identified;
            case CBSEM_MIXED_AND_EMPTY_CONSTRUCTS_NOT_ALLOWED_IN_MODERATION:
                return Translation.CbsemBasicAlgorithm_model_not_supported_for_moderation;
            case MODELS_NOT_COMPARABLE:
                return Translation.AlgorithmDialog_models_are_not_comparable.withParameters(args);
            case COPULA_FOR_BINARY_VARIABLE:
                return Translation.PlsAlgorithm_copula_for_binary_variable_not_supported;
            case COPULA_BINARY_NOT_DISJUNCT:
                return Translation.PlsAlgorithm_varying_copula_not_possible_for_non_disjunct_binary_variables;
            // Every current constant has a case above, so this branch runs only if a constant is
            // added without a matching case.
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the ErrorCode stored by the constructor, which callers can use to tell errors apart
     * without parsing the translated message.
     */
    public DisplayNamed getMessageKey() {
        return this.messageKey;
    }
    /* </editor-fold> */

    /* <editor-fold defaultstate="collapsed" desc="Raise Exception"> */

    /**
     * Throws an AlgorithmException for this error with the given cause.
     */
    public void raise(Throwable cause) throws AlgorithmException {
        // Calls getMessage with no arguments, unlike createException, so placeholders of the
        // parameterized messages receive nothing here. The given cause is chained into the
        // exception.
        throw new AlgorithmException(getMessage(), getMessageKey(), cause);
    }

    /**
     * Always ends by throwing; it never returns normally, even though it is declared void.
     */
    public void throwError( Object... args) throws AlgorithmException {
        throw createException(args);
    }

    /**
     * Builds the exception without throwing it, with a null cause, so a caller can throw it later
     * or pass it on.
     */
    public AlgorithmException createException(Object... args) {
        return new AlgorithmException(getMessage(args), getMessageKey(), null);
    }
    /* </editor-fold> */
}
