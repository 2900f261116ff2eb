package com.solrirel.U7pDh4gn4SwUebk.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  private String detail;

}
