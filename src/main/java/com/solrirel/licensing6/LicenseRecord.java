/*
 * Holds one license's details in final fields, each exposed through a Lombok getter, and offers a
 * nested Builder in place of the 23-argument constructor. The builder collects values through
 * chained with-methods into mutable fields. Its build method then passes them all by position to
 * the constructor, so a record cannot change once created, while the same builder can go on
 * producing more records. Nothing here checks fields for null, for range or for agreement between
 * flags.
 */
package com.solrirel.licensing6;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseType;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Getter;

/**
 * Immutable POJO representing license information.
 */
public final class LicenseRecord implements LicenseStatus {
    
    @Getter private final String productId;
    @Getter private final String productVersion;
    @Getter private final String customerEmail;
    @Getter private final String customerName;
    @Getter private final LicenseType licenseType;
    @Getter private final Owner fallbackType;
    /**
     * For a primitive boolean whose name starts with "is", Lombok keeps the name as the accessor,
     * so this one is isValid() rather than isIsValid(). The same holds for the other primitive
     * is-flags here.
     */
    @Getter private final boolean isValid;
    @Getter private final boolean isExpired;
    @Getter private final boolean isSuspended;
    @Getter private final boolean isAutoRenew;
    @Getter private final boolean isTrial;
    /**
     * Final fixes only the reference to this LocalizedMessage, not the contents of the object it
     * points to.
     */
    @Getter private final LocalizedMessage status;
    @Getter private final boolean isFloating;
    /**
     * LocalDateTime carries no zone or offset, so these timestamps are compared only as wall-clock
     * values.
     */
    @Getter private final LocalDateTime issuedAt;
    @Getter private final LocalDateTime expiresAt;
    @Getter private final LocalDateTime lastCheckedAt;
    @Getter private final String machineId;
    @Getter private final boolean isPerpetual;
    @Getter private final LocalDateTime graceUntil;
    /**
     * Integer rather than int, so seatCount and maxSeats are null when unset. Nothing here relates
     * seatCount to maxSeats.
     */
    @Getter private final Integer seatCount;
    @Getter private final Integer maxSeats;
    /**
     * As a Boolean wrapper, priority can be true, false or null when never set. Because it is not
     * a primitive, Lombok names its accessor getPriority().
     */
    @Getter private final Boolean priority;
    @Getter private final String notes;
    
    /**
     * Stores every argument unchanged, so nulls and contradictory flags (for example isValid and
     * isExpired both true) are kept as given. Neighbouring parameters often share a type (four
     * Strings, then runs of booleans and LocalDateTimes), so arguments passed in the wrong order
     * still compile.
     */
    public LicenseRecord(String productId, String productVersion, String customerEmail,
                         String customerName, LicenseType licenseType, Owner fallbackType,
                         boolean isValid, boolean isExpired, boolean isSuspended, 
                         boolean isAutoRenew, boolean isTrial, LocalizedMessage status,
                         boolean isFloating,
                         LocalDateTime issuedAt, LocalDateTime expiresAt,
                         LocalDateTime lastCheckedAt, String machineId,
                         boolean isPerpetual, LocalDateTime graceUntil,
                         Integer seatCount, Integer maxSeats, Boolean priority, String notes) {
        this.productId = productId;
        this.productVersion = productVersion;
        this.customerEmail = customerEmail;
        this.customerName = customerName;
        this.licenseType = licenseType;
        this.fallbackType = fallbackType;
        this.isValid = isValid;
        this.isExpired = isExpired;
        this.isSuspended = isSuspended;
        this.isAutoRenew = isAutoRenew;
        this.isTrial = isTrial;
        this.status = status;
        this.isFloating = isFloating;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.lastCheckedAt = lastCheckedAt;
        this.machineId = machineId;
        this.isPerpetual = isPerpetual;
        this.graceUntil = graceUntil;
        this.seatCount = seatCount;
        this.maxSeats = maxSeats;
        this.priority = priority;
        this.notes = notes;
    }
    
    /**
     * Builder class for LicenseRecord
     */
    public static class Builder {
        /**
         * Reference fields start as null, so any value without a with-call reaches the record as
         * null.
         */
        private String productId;
        private String productVersion;
        private String customerEmail;
        private String customerName;
        private LicenseType licenseType;
        private Owner fallbackType;
        /**
         * Primitive flags start false, except isAutoRenew, which starts true. A record built
         * without withAutoRenew therefore reports auto-renew on, while the constructor has no
         * defaults at all.
         */
        private boolean isValid = false;
        private boolean isExpired = false;
        private boolean isSuspended = false;
        private boolean isAutoRenew = true;
        private boolean isTrial = false;
        private LocalizedMessage status;
        private boolean isFloating = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime lastCheckedAt;
        private String machineId;
        private boolean isPerpetual = false;
        private LocalDateTime graceUntil;
        private Integer seatCount;
        private Integer maxSeats;
        private Boolean priority;
        private String notes;
        
        /**
         * Each with-method overwrites its field and returns this builder, so calls chain and the
         * last call wins. For example, withNotes("a").withNotes("b") builds a record whose notes
         * are "b".
         */
        public Builder withProductId(String productId) {
            this.productId = productId;
            return this;
        }
        
        public Builder withProductVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }
        
        public Builder withCustomerEmail(String customerEmail) {
            this.customerEmail = customerEmail;
            return this;
        }
        
        public Builder withCustomerName(String customerName) {
            this.customerName = customerName;
            return this;
        }
        
        public Builder withLicenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }
        
        public Builder withFallbackType(Owner fallbackType) {
            this.fallbackType = fallbackType;
            return this;
        }
        
        public Builder withValid(boolean isValid) {
            this.isValid = isValid;
            return this;
        }
        
        public Builder withExpired(boolean isExpired) {
            this.isExpired = isExpired;
            return this;
        }
        
        public Builder withSuspended(boolean isSuspended) {
            this.isSuspended = isSuspended;
            return this;
        }
        
        public Builder withAutoRenew(boolean isAutoRenew) {
            this.isAutoRenew = isAutoRenew;
            return this;
        }
        
        public Builder withTrial(boolean isTrial) {
            this.isTrial = isTrial;
            return this;
        }
        
        public Builder withStatus(LocalizedMessage status) {
            this.status = status;
            return this;
        }
        
        public Builder withFloating(boolean isFloating) {
            this.isFloating = isFloating;
            return this;
        }
        
        public Builder withIssuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }
        
        public Builder withExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }
        
        public Builder withLastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }
        
        public Builder withMachineId(String machineId) {
            this.machineId = machineId;
            return this;
        }
        
        public Builder withPerpetual(boolean isPerpetual) {
            this.isPerpetual = isPerpetual;
            return this;
        }
        
        public Builder withGraceUntil(LocalDateTime graceUntil) {
            this.graceUntil = graceUntil;
            return this;
        }
        
        public Builder withSeatCount(Integer seatCount) {
            this.seatCount = seatCount;
            return this;
        }
        
        public Builder withMaxSeats(Integer maxSeats) {
            this.maxSeats = maxSeats;
            return this;
        }
        
        public Builder withPriority(Boolean priority) {
            this.priority = priority;
            return this;
        }
        
        public Builder withNotes(String notes) {
            this.notes = notes;
            return this;
        }
        
        /**
         * Build the LicenseRecord instance
         * @return new LicenseRecord with configured values
         */
        public LicenseRecord build() {
            // Passes the current values in the constructor's exact parameter order, which this
            // list must keep position by position. The builder is not reset, so a second build
            // gives another record with the same values, and later with-calls affect only records
            // built after them.
            return new LicenseRecord(
                productId, productVersion, customerEmail, customerName,
                licenseType, fallbackType, isValid, isExpired, isSuspended,
                isAutoRenew, isTrial, status, isFloating,
                issuedAt, expiresAt, lastCheckedAt, machineId,
                isPerpetual, graceUntil, seatCount, maxSeats,
                priority, notes
            );
        }
    }
}
