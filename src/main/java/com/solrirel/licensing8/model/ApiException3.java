/*
 * Checked exception whose only payload is a reason string, set through the Lombok-generated
 * constructor and read with getReason.
 */
package com.solrirel.licensing8.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ApiException3 extends Exception {

    private static final long serialVersionUID = 1L;

    @Getter
    private String reason;

}
