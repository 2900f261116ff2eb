package com.solrirel.api.matrix;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ViolationException extends Exception {

    private static final long serialVersionUID = 1L;
    private String reason;
}
