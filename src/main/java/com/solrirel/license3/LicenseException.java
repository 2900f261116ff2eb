/*
 * Checked exception carrying an error message exposed through a Lombok-generated getter.
 */
package com.solrirel.license3;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class LicenseException extends Exception {
  private static final long serialVersionUID = 1L;
  @Getter
  private String errorMessage;
}
