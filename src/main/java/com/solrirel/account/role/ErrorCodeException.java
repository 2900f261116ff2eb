package com.solrirel.account.role;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public final class ErrorCodeException extends Exception {
    static final long UNSPECIFIED_CODE = 999;
    

    @Getter  private int errorCode;
    @Getter
    private String message;

}
