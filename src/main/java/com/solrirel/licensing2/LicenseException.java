/*
 * Checked exception whose only state is a reason string, with constructor and getter generated by
 * Lombok.
 */
package com.solrirel.licensing2;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    private String reason;

}
