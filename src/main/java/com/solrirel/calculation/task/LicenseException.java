package com.solrirel.calculation.task;

import lombok.Getter;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    @Getter
    private String text;

    public LicenseException(String string) {
        text=string;
    }


}
