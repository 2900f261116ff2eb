/*
 * A checked exception that keeps its detail string in a field with a Lombok-generated getter; the
 * exception message itself stays unset because super() gets no argument.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import lombok.Getter;

public class LicenseException extends Exception {

    private static final long serialVersion = 1L;

    @Getter
    private String detail;

    public LicenseException(String detail) {
        super();
        this.detail = detail;
    }
}
