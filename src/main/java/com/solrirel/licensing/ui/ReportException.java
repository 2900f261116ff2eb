/*
 * Checked exception carrying a reason string, exposed through a Lombok-generated getter.
 */
package com.solrirel.licensing.ui;

import lombok.Getter;

@Getter
public class ReportException extends Exception {
 private static final long SERIAL_VERSION = 1L;
 private String reason;

 public ReportException(String reason) {
  this.reason = reason;
 }
}
