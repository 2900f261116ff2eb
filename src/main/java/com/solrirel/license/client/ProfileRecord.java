/*
 * Holds one license status snapshot as a `LicenseStatus` implementation, with Lombok generating a
 * getter for every field and one constructor that takes all fields in declaration order. No
 * setters are generated, so values reach an instance only through that constructor. The nested
 * `Builder` collects values one at a time through chained calls, then `build()` passes them all to
 * the constructor at once. Fields fall into identity, role and ownership, lifecycle flags,
 * message, timestamps, key and usage, and seat limits.
 */
package com.solrirel.license.client;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.account.Role;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Immutable license status snapshot, created through {@link Builder}.
 */
@Getter
@AllArgsConstructor
public final class ProfileRecord implements LicenseStatus {

    /* -------------------------
     * Catalog / Identity
     * ------------------------- */
    private String code;
    private String name;
    private String description;
    private String category;

    /* -------------------------
     * Role & Ownership
     * ------------------------- */
    private Role role;
    private Owner owner;

    /* -------------------------
     * Lifecycle State
     * ------------------------- */
    private boolean valid;
    /**
     * The lifecycle flags are independent booleans; nothing here checks that they agree, so a
     * record can be both `expired` and `active` if the caller sets it that way.
     */
    private boolean trial;
    private boolean expired;
    private boolean active;
    private boolean perpetual;

    /* -------------------------
     * Verification / UX
     * ------------------------- */
    private LocalizedMessage message;
    private boolean subscribed;

    /* -------------------------
     * Time Signals
     * ------------------------- */
    private LocalDateTime issuedAt;
    /**
     * Every timestamp is a `LocalDateTime` with no zone or offset, so comparing them against the
     * current time depends on the caller using the same zone.
     */
    private LocalDateTime expiresAt;
    private LocalDateTime renewAt;

    /* -------------------------
     * Signature & Usage
     * ------------------------- */
    private String licenseKey;
    private boolean renewable;
    private LocalDateTime lastChecked;

    /* -------------------------
     * Capability Limits
     * ------------------------- */
    private Integer maxSeats;
    /**
     * Seat counts and `autoRenew` use wrapper types, so they can be null when never set, unlike
     * the primitive flags, which always hold true or false.
     */
    private Integer usedSeats;
    private Boolean autoRenew;
    private String remark;

    /**
     * Fluent builder; {@code active} defaults to {@code true}, all other flags to {@code false}.
     */
    public static class Builder {
        /**
         * Each builder field mirrors the record field of the same name, and its default becomes
         * the record's value when its setter is never called.
         */
        private String code;
        private String name;
        private String description;
        private String category;
        private Role role;
        private Owner owner;
        private boolean valid = false;
        private boolean trial = false;
        private boolean expired = false;
        /**
         * With no setters called, `build()` yields a record whose `isActive()` is true while
         * `isValid()`, `isTrial()` and `isExpired()` are all false.
         */
        private boolean active = true;
        private boolean perpetual = false;
        private LocalizedMessage message;
        private boolean subscribed = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime renewAt;
        private String licenseKey;
        private boolean renewable = false;
        private LocalDateTime lastChecked;
        /**
         * These stay null unless set, and a record built without them reports null, not zero.
         */
        private Integer maxSeats;
        private Integer usedSeats;
        private Boolean autoRenew;
        private String remark;

        /**
         * Each setter stores its argument as given, null included, and returns the same builder so
         * calls can chain. Calling a setter twice keeps only the last value.
         */
        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder role(Role role) {
            this.role = role;
            return this;
        }

        public Builder owner(Owner owner) {
            this.owner = owner;
            return this;
        }

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder trial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public Builder expired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder perpetual(boolean perpetual) {
            this.perpetual = perpetual;
            return this;
        }

        public Builder message(LocalizedMessage message) {
            this.message = message;
            return this;
        }

        public Builder subscribed(boolean subscribed) {
            this.subscribed = subscribed;
            return this;
        }

        public Builder issuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder renewAt(LocalDateTime renewAt) {
            this.renewAt = renewAt;
            return this;
        }

        public Builder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder renewable(boolean renewable) {
            this.renewable = renewable;
            return this;
        }

        public Builder lastChecked(LocalDateTime lastChecked) {
            this.lastChecked = lastChecked;
            return this;
        }

        public Builder maxSeats(Integer maxSeats) {
            this.maxSeats = maxSeats;
            return this;
        }

        public Builder usedSeats(Integer usedSeats) {
            this.usedSeats = usedSeats;
            return this;
        }

        public Builder autoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder remark(String remark) {
            this.remark = remark;
            return this;
        }

        /**
         * Arguments go to the generated constructor by position, which follows field declaration
         * order in the outer class. Moving one of the same-typed fields there, for example
         * swapping `trial` and `expired`, would still compile but put each value in the other's
         * field. The builder is not reset, so calling `build()` again returns a new record with
         * the same values.
         */
        public ProfileRecord build() {
            return new ProfileRecord(code, name, description, category,
                    role, owner, valid, trial, expired,
                    active, perpetual, message, subscribed, issuedAt,
                    expiresAt, renewAt, licenseKey, renewable, lastChecked,
                    maxSeats, usedSeats, autoRenew, remark);
        }
    }
}
