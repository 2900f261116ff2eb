/*
 * Holds one license's details as an immutable value object that answers the LicenseStatus queries
 * by returning stored fields. Instances come from the nested Builder, whose build call feeds every
 * field into the Lombok all-args constructor. Fields left unset take the builder's defaults: false
 * for every flag except autoRenew, and null for every object field.
 */
package com.solrirel.integrity10;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.account.Account;
import com.solrirel.account.role.Owner;

import lombok.AllArgsConstructor;

/**
 * The generated constructor takes its parameters in field declaration order, and build passes them
 * by position, so reordering fields in only one of the two places silently swaps same-typed values
 * such as the strings, flags or dates.
 */
@AllArgsConstructor
public final class LicenseInfo implements LicenseStatus {
    private String serialKey;
    private String customerName;
    private String email;
    private String company;
    private Account owner;
    private Owner reseller;
    private boolean trial;
    private boolean expired;
    private boolean offline;
    private boolean autoRenew;
    private boolean suspended;
    private LocalizedMessage plan;
    private boolean locked;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime lastCheckedAt;
    private String notes;
    private boolean verified;
    private LocalDateTime graceUntil;
    /**
     * seats, maxSeats and active are boxed so they can be null when never set, and unboxing them
     * without a null check throws NullPointerException.
     */
    private Integer seats;
    private Integer maxSeats;
    private Boolean active;
    private String token;

    @Override
    public String getProductId() {
        // Returns the serial key, so callers asking for a product id get whatever was passed to
        // setSerialKey.
        return serialKey;
    }

    @Override
    public String getProductVersion() {
        // Returns the customer name value, as set through setCustomerName.
        return customerName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getCompany() {
        return company;
    }

    @Override
    public Account getOwner() {
        return owner;
    }

    @Override
    public Owner getReseller() {
        return reseller;
    }

    @Override
    public boolean isTrial() {
        return trial;
    }

    @Override
    public boolean isExpired() {
        // Reports only the stored flag; nothing here compares expiresAt with the current time.
        return expired;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public boolean isAutoRenew() {
        return autoRenew;
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public LocalizedMessage getPlan() {
        return plan;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public LocalDateTime getIssuedAt() {
        return issuedAt;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public LocalDateTime getLastCheckedAt() {
        return lastCheckedAt;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public LocalDateTime getGraceUntil() {
        return graceUntil;
    }

    @Override
    public Integer getSeats() {
        return seats;
    }

    @Override
    public Integer getMaxSeats() {
        return maxSeats;
    }

    @Override
    public Boolean getActive() {
        return active;
    }

    /**
     * Not part of LicenseStatus, so code holding only that interface cannot reach the token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Each setter stores its value and returns the same builder so calls chain; one builder can be
     * built more than once, and later setter calls leave objects already built unchanged.
     */
    public static class Builder {
        private String serialKey;
        private String customerName;
        private String email;
        private String company;
        private Account owner;
        private Owner reseller;
        private boolean trial = false;
        private boolean expired = false;
        private boolean offline = false;
        /**
         * The only flag that defaults to true, so a license built without setAutoRenew reports
         * auto-renewal as on.
         */
        private boolean autoRenew = true;
        private boolean suspended = false;
        private LocalizedMessage plan;
        private boolean locked = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime lastCheckedAt;
        private String notes;
        private boolean verified = false;
        private LocalDateTime graceUntil;
        /**
         * Left null unless set, so getSeats, getMaxSeats and getActive return null rather than
         * zero or false.
         */
        private Integer seats;
        private Integer maxSeats;
        private Boolean active;
        private String token;

        public Builder setSerialKey(String s) {
            serialKey = s;
            return this;
        }

        public Builder setCustomerName(String s) {
            customerName = s;
            return this;
        }

        public Builder setEmail(String s) {
            email = s;
            return this;
        }

        public Builder setCompany(String s) {
            company = s;
            return this;
        }

        public Builder setOwner(Account owner) {
            this.owner = owner;
            return this;
        }

        public Builder setReseller(Owner reseller) {
            this.reseller = reseller;
            return this;
        }

        public Builder setTrial(boolean z) {
            trial = z;
            return this;
        }

        public Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder setOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder setAutoRenew(boolean z) {
            autoRenew = z;
            return this;
        }

        public Builder setSuspended(boolean z) {
            suspended = z;
            return this;
        }

        public Builder setPlan(LocalizedMessage plan) {
            this.plan = plan;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder setIssuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        /**
         * Stored apart from the expired flag; nothing in the builder derives one from the other.
         */
        public Builder setExpiresAt(LocalDateTime time) {
            expiresAt = time;
            return this;
        }

        public Builder setLastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }

        public Builder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder setVerified(boolean z) {
            verified = z;
            return this;
        }

        public Builder setGraceUntil(LocalDateTime time) {
            graceUntil = time;
            return this;
        }

        public Builder setSeats(Integer seats) {
            this.seats = seats;
            return this;
        }

        /**
         * Stored as given; nothing checks it against seats.
         */
        public Builder setMaxSeats(Integer integer) {
            maxSeats = integer;
            return this;
        }

        public Builder setActive(Boolean b) {
            active = b;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Copies the builder's current values into a new LicenseInfo without checking any of them,
         * so null or inconsistent values pass through as given.
         */
        public LicenseInfo build() {
            return new LicenseInfo(serialKey, customerName, email, company,
                    owner, reseller, trial, expired, offline,
                    autoRenew, suspended, plan, locked,
                    issuedAt, expiresAt, lastCheckedAt, notes, verified, graceUntil,
                    seats, maxSeats, active, token);
        }
    }
}
