package com.solrirel.integrity10;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class IntegrityException extends Exception {
    private static final long serialVersionUID = 1L;
    private String reason;
}
