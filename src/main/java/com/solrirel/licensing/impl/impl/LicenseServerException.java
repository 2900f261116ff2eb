package com.solrirel.licensing.impl.impl;

import lombok.Generated;

public class LicenseServerException extends Exception {
   private static final long serialVersionUID = 1L;

   private String message;

   @Generated
   public LicenseServerException(String msg) {
      this.message = msg;
   }

   @Generated
   public String getServerMessage() {
      return message;
   }
}
