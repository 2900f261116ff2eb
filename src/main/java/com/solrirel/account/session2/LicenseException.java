/*
 * Checked exception carrying a reason string, exposed through a Lombok-generated getter.
 */
package com.solrirel.account.session2;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class LicenseException extends Exception {

   private static final long SERIAL_VERSION_UID = 1L;
   @Getter
   private String reason;

}
