package com.solrirel.license.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Exception class
 */
@AllArgsConstructor
public class IntegrityException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Error message
     */
    @Getter
    private String errorMessage;
}
