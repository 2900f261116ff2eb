/*
 * Checked exception carrying a reason string, with a Lombok-generated one-argument constructor and
 * getter.
 */
package com.solrirel.api.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ModelException extends Exception
{
    private static final long serialVersionUID = 1L;
    @Getter
    private String reason;

}
