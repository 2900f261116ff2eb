/*
 * Checked exception carrying a detail string, exposed through a Lombok-generated getter.
 */
package com.solrirel.integrity8;

import lombok.Getter;

public class LicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    @Getter private String detail;


    public LicenseException(String detail)
    {
        this.detail = detail;
    }

}
