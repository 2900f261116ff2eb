/*
 * Holds one session's license state, user metadata and product context as a value object that
 * implements LicenseStatus. Lombok generates a getter for every field and a constructor that takes
 * all fields in declaration order, and generates no setters, so the state stays fixed once the
 * object is built. Callers assemble instances through the nested Builder: its chained setters fill
 * fields that start from defaults, and build() passes them by position to that constructor.
 */
package com.solrirel.account.session2;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.context.Role;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * License state, user metadata and product context of the current session.
 *
 * <p>Instances are created through the {@link Builder}.
 */
@Getter
@AllArgsConstructor
public final class UserSession implements LicenseStatus {

    private String productId;
    private String productVersion;
    private String edition;
    private String channel;
    private Role role;
    private Owner owner;

    /**
     * These primitive flags can never be null, and Lombok names their getters isValid, isTrial and
     * so on.
     */
    private boolean valid;
    private boolean trial;
    private boolean offline;
    private boolean active;
    private boolean perpetual;
    private LocalizedMessage message;
    private boolean locked;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime lastChecked;

    private String token;

    private boolean renewable;
    private LocalDateTime renewedAt;

    /**
     * These use wrapper types, so null means the value was not set, and the getter for autoRenew
     * is getAutoRenew because Lombok uses the is prefix only for primitive boolean.
     */
    private Integer seats;
    private Integer seatLimit;
    private Boolean autoRenew;
    private String note;

    /**
     * Builder class for {@link UserSession}.
     * {@code active} defaults to true, the other flags to false.
     */
    public static class Builder {
        private String productId;
        private String productVersion;
        private String edition;
        private String channel;
        private Role role;
        private Owner owner;

        /**
         * These defaults apply when a setter is not called, and only active starts true, so new
         * Builder().build() gives valid false, active true and every object field null.
         */
        private boolean valid = false;
        private boolean trial = false;
        private boolean offline = false;
        private boolean active = true;
        private boolean perpetual = false;
        private LocalizedMessage message;
        private boolean locked = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime lastChecked;

        private String token;

        private boolean renewable = false;
        private LocalDateTime renewedAt;

        private Integer seats;
        private Integer seatLimit;
        private Boolean autoRenew;
        private String note;

        /**
         * Each setter stores its argument without any check, null included, and returns this so
         * calls can chain, and a later call for the same field overwrites the earlier value.
         */
        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder productVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public Builder edition(String edition) {
            this.edition = edition;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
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

        public Builder offline(boolean offline) {
            this.offline = offline;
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

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder issuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        /**
         * Nothing here compares this value with issuedAt, so any order of the two is stored.
         */
        public Builder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder lastChecked(LocalDateTime lastChecked) {
            this.lastChecked = lastChecked;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder renewable(boolean renewable) {
            this.renewable = renewable;
            return this;
        }

        public Builder renewedAt(LocalDateTime renewedAt) {
            this.renewedAt = renewedAt;
            return this;
        }

        /**
         * Seats and seatLimit are not compared with each other, and any Integer, including null,
         * is kept.
         */
        public Builder seats(Integer seats) {
            this.seats = seats;
            return this;
        }

        public Builder seatLimit(Integer seatLimit) {
            this.seatLimit = seatLimit;
            return this;
        }

        public Builder autoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        /**
         * Builds a new {@link UserSession} from the current builder state.
         */
        public UserSession build() {
            // Arguments reach the all-args constructor by position, and its parameter order
            // follows the field declarations above, so reordering fields without changing this
            // list would swap values of the same type, such as the four leading strings or the
            // boolean flags, with no compile error. The builder keeps its state after this call,
            // so calling build() again gives another instance with the same values.
            return new UserSession(
                    productId, productVersion, edition, channel,
                    role, owner, valid, trial, offline,
                    active, perpetual, message, locked,
                    issuedAt, expiresAt, lastChecked, token,
                    renewable, renewedAt, seats, seatLimit, autoRenew,
                    note);
        }
    }
}
