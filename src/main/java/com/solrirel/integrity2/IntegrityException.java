package com.solrirel.integrity2;

import lombok.Getter;

public class IntegrityException extends Exception {
    private static final long SERIAL_VERSION = 1L;
    
    @Getter
    private String detail;

    /**
    * Constructs an instance of <code>IntegrityException</code> carrying the given detail text.
    * @param msg the detail text.
    */
    public IntegrityException(String msg) {
        this.detail = msg;
    }
}
