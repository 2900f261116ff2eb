/*
 * Implements InfoProvider without keeping any products: creating one yields a disabled chart with
 * an empty name and hands it to the listener, while name lookups, registration and updates throw
 * IllegalArgumentException.
 */
package com.solrirel.integrity13;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseStatus;

final class NullProductStore implements InfoProvider {
   private Consumer<LicenseStatus> listener;

   public NullProductStore(Consumer<LicenseStatus> listener) {
      this.listener = listener;
   }

   @Override
   public LicenseStatus createProduct(boolean active) {
      // The active argument is not used; the result is always a disabled chart with an empty name.
      Chart.Builder feature = new Chart.Builder();
      feature.name("");
      feature.enabled(false);
      Chart result = feature.build();
      // The listener sees the chart before the caller does; a null listener passed to the
      // constructor fails here.
      this.listener.accept(result);
      return result;
   }

   @Override
   public void registerName(String name) {
      throw new IllegalArgumentException();
   }

   @Override
   public boolean isSupported() {
      return true;
   }

   @Override
   public boolean canDelete(LicenseFeature t) {
      return false;
   }

   @Override
   public void updateProduct(LicenseFeature data) {
      throw new IllegalArgumentException();
   }

   @Override
   public OperationResult createResult() {
      // Reports success, with null as the second value.
      return new OperationResult(true, null);
   }

   @Override
   public String findName(String code) {
      throw new IllegalArgumentException();
   }

   /**
    * Does nothing, since no state is kept.
    */
   @Override
   public void clear() {
   }

   @Override
   public void updateProductPair(String code, String name) throws LicenseException {
      throw new IllegalArgumentException();
   }
}
