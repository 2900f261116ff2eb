package com.solrirel.integrity11;

import lombok.Getter;

@Getter
public class VerificationException extends Exception
{
    private static final long serialVersionUID = 1L;
    private String reason;

    public VerificationException(final String reason)
    {
        this.reason = reason;
    }
}
