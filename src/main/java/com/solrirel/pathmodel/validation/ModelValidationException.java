/*
 * Checked exception carrying a model error message, with Lombok generating its all-args
 * constructor and getter.
 */
package com.solrirel.pathmodel.validation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ModelValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private String errorMessage;
}
