package com.solrirel.license.core;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.api.license.Role;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

// Read-only license status; instances are created through the Builder.
// No business logic here.
@Getter
@AllArgsConstructor
public final class Chart implements LicenseStatus {

    // Identity
    private String productId;
    /**
     * Only getters are generated, so after construction these fields change only through code
     * inside this class.
     */
    private String productVersion;
	private String licenseKey;
    private String customerName;
	private Role role;
    private Owner owner; 
	// Life cycle state
    private boolean valid;
    /**
     * Lombok names getters of primitive booleans isValid(), isTrial() and so on, while the Boolean
     * trialAllowed gets getTrialAllowed().
     */
    private boolean trial;
    private boolean expired;
    private boolean active;
    private boolean offline;
    private LocalizedMessage message; // status message
    private boolean revoked;

    // Dates
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime lastChecked;
	private String signature; // license signature

    // MARK: Extended fields
    private boolean gracePeriod;       // whether grace period is active
    private LocalDateTime graceEndsAt; // when the grace period ends (if applicable)
    /**
     * Wrapper types keep null for "not applicable". Unboxing getSeats(), getMaxSeats() or
     * getTrialAllowed() into int or boolean throws NullPointerException when the value was never
     * set.
     */
    private Integer seats;             // number of seats (if applicable)
    private Integer maxSeats;           // maximum number of seats (if applicable)
    private Boolean trialAllowed;      // whether trial mode is still allowed (if applicable)
    private String note;

    // MARK: Builder

    /**
     * Fluent builder for Chart instances.
     * Allows stepwise construction with optional fields.
     */
    public static class Builder {

        /** Product identifier. */
        private String productId;
        /** Product version. */
        private String productVersion;
        /** License key itself. */
        private String licenseKey;
        /** Licensed owner name. */
        private String customerName;
        /** Optional role attached to the license. */
        private Role role;
        private Owner owner; 
        /** Whether the license is currently valid. */
        private boolean valid = false;
        /** Whether the license is in trial mode. */
        private boolean trial = false;
        /** Whether the license has expired. */
        private boolean expired = false;
        
        /** Whether the license is currently active. */
        private boolean active = true;
        /** Whether offline use is allowed. */
        private boolean offline = false;
        /** Localized status message. */
        private LocalizedMessage message;
        /** Whether the license was revoked. */
        private boolean revoked = false;
        /** Timestamp of issuance. */
        private LocalDateTime issuedAt;
        /** Timestamp of expiration. */
        private LocalDateTime expiresAt;
        /** Timestamp of last check. */
        private LocalDateTime lastChecked;
        /** License signature (if present). */
        private String signature;
        /** Grace period flag. */
        private boolean gracePeriod = false;
        /** Grace period end time. */
        private LocalDateTime graceEndsAt;
        /** Number of used seats. */
        private Integer seats;
        /** Maximum allowed seats. */
        private Integer maxSeats;
        /** Trial allowed flag. */
        private Boolean trialAllowed;

        private String note;

        public Builder productId(String productId) {
            this.productId = productId; 
            return this;
        }

        public Builder productVersion(String productVersion) {
            this.productVersion = productVersion; return this;
        }

        public Builder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey; return this;
        }

        public Builder customerName(String customerName) {
            this.customerName = customerName; return this;
        }

        public Builder role(Role role) {
            this.role = role; return this;
        }
        
        public Builder owner(Owner owner) {
            this.owner = owner; return this;
        }
        
        /**
         * Builder defaults leave every flag false except active. A status built without any flag
         * calls therefore reports an active license that is not valid.
         */
        public Builder valid(boolean valid) {
            this.valid = valid; return this;
        }
        public Builder trial(boolean trial) {
            this.trial = trial; return this;
        }
        public Builder expired(boolean expired) {
            this.expired = expired; return this;
        }
        public Builder active(boolean active) {
            this.active = active; return this;
        }
        public Builder offline(boolean offline) {
            this.offline = offline; return this;
        }

        public Builder message(LocalizedMessage message) {
            this.message = message; return this;
        }

        public Builder revoked(boolean revoked) {
            this.revoked = revoked; return this;
        }

        public Builder issuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt; return this;
        }

        public Builder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt; return this;
        }

        public Builder lastChecked(LocalDateTime lastChecked) {
            this.lastChecked = lastChecked; return this;
        }

        public Builder signature(String signature) {
            this.signature = signature; return this;
        }
        public Builder gracePeriod(boolean gracePeriod) {
            this.gracePeriod = gracePeriod; return this;
        }
        public Builder graceEndsAt(LocalDateTime graceEndsAt) {
            this.graceEndsAt = graceEndsAt; return this;
        }
        public Builder seats(Integer seats) {
            this.seats = seats; return this;
        }
        public Builder maxSeats(Integer maxSeats) {
            this.maxSeats = maxSeats; return this;
        }
        public Builder trialAllowed(Boolean trialAllowed) {
            this.trialAllowed = trialAllowed; return this;
        }

        public Builder note(String note) {
            this.note = note; return this;
        }

        /**
         * build() validates nothing: contradictory flags, such as valid and expired both true, or
         * seats above maxSeats, pass through unchanged, and unset references stay null.
         */
        public Chart build() {
            // Arguments are positional and must follow the field declaration order, because the
            // generated all-args constructor uses that order. Adding or reordering a field means
            // updating this call. The adjacent booleans valid, trial, expired, active and offline
            // share one type, so swapping two of them still compiles and silently mislabels the
            // state.
            return new Chart(
                    productId, productVersion, licenseKey, customerName, role, owner,
                    valid, trial, expired, active, offline, message, revoked, issuedAt,
                    expiresAt, lastChecked, signature, gracePeriod, graceEndsAt,
                    seats, maxSeats, trialAllowed, note
            );
        }
    }

}
