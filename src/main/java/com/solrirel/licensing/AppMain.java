/*
 * Holds one immutable snapshot of a license record's product, owner and host, flags, timestamps
 * and counts, and exposes it as a LicenseStatus. Instances are built either through the Lombok
 * all-args constructor or through the nested Builder, which collects values with chained calls and
 * hands them all to that constructor in build. Lombok generates only getters, so nothing in this
 * class changes a field once the object exists. The Builder supplies defaults for the primitive
 * flags, while unset references and wrapper types stay null.
 */
package com.solrirel.licensing;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Account;
import com.solrirel.account.role.Owner;
import com.solrirel.license4.Messages.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * For the primitive boolean fields named with an is prefix, Lombok keeps the name as the getter,
 * such as isValid(); for the Boolean wrapper isFlagged it generates getIsFlagged().
 */
@Getter
@AllArgsConstructor
public final class AppMain implements LicenseStatus {
    /**
     * The generated constructor takes its parameters in the order these fields are declared, so
     * reordering or inserting fields changes what build passes where, and swapping two fields of
     * the same type would compile but mix up their values.
     */
    private String productId;
    private String productVersion;
    private String description;
    private String location;
    private Account owner;
    private Owner host;
    private boolean isValid;
    private boolean isPaid;
    private boolean isCancelled;
    private boolean isVisible;
    private boolean isRefundable;
    private LocalizedMessage status;
    private boolean isArchived;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private LocalDateTime createdAt;
    private String note;
    private boolean isConfirmed;
    private LocalDateTime checkedInAt;
    /**
     * Capacity and guests are wrapper types, so an unset count is null rather than zero, and
     * callers reading them must handle null.
     */
    private Integer capacity;
    private Integer guests;
    private Boolean isFlagged;
    private String reference;

    /**
     * Each with method stores its argument and returns this, so calls chain; build can run more
     * than once, and each call makes a new AppMain from the values set so far.
     */
    public static class Builder {
        private String productId;
        private String productVersion;
        private String description;
        private String location;
        private Account owner;
        private Owner host;
        private boolean isValid = false;
        private boolean isPaid = false;
        private boolean isCancelled = false;
        /**
         * Visibility is the only flag that defaults to true; every other primitive flag starts
         * false unless set.
         */
        private boolean isVisible = true;
        private boolean isRefundable = false;
        private LocalizedMessage status;
        private boolean isArchived = false;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private LocalDateTime createdAt;
        private String note;
        private boolean isConfirmed = false;
        private LocalDateTime checkedInAt;
        private Integer capacity;
        private Integer guests;
        /**
         * Unlike the primitive flags, isFlagged has no default and stays null when withFlagged is
         * never called.
         */
        private Boolean isFlagged;
        private String reference;

        /**
         * withCode fills productId.
         */
        public Builder withCode(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * withTitle fills productVersion, not a separate title field.
         */
        public Builder withTitle(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withOwner(Account owner) {
            this.owner = owner;
            return this;
        }

        public Builder withHost(Owner host) {
            this.host = host;
            return this;
        }

        /**
         * withActive sets isValid.
         */
        public Builder withActive(boolean isValid) {
            this.isValid = isValid;
            return this;
        }

        public Builder withPaid(boolean isPaid) {
            this.isPaid = isPaid;
            return this;
        }

        public Builder withCancelled(boolean isCancelled) {
            this.isCancelled = isCancelled;
            return this;
        }

        public Builder withVisible(boolean isVisible) {
            this.isVisible = isVisible;
            return this;
        }

        public Builder withRefundable(boolean isRefundable) {
            this.isRefundable = isRefundable;
            return this;
        }

        public Builder withStatus(LocalizedMessage status) {
            this.status = status;
            return this;
        }

        public Builder withArchived(boolean isArchived) {
            this.isArchived = isArchived;
            return this;
        }

        public Builder withStartTime(LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder withEndTime(LocalDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder withCreatedAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder withNote(String note) {
            this.note = note;
            return this;
        }

        public Builder withConfirmed(boolean isConfirmed) {
            this.isConfirmed = isConfirmed;
            return this;
        }

        public Builder withCheckedInAt(LocalDateTime checkedInAt) {
            this.checkedInAt = checkedInAt;
            return this;
        }

        /**
         * No range check is applied, so zero, negative or null capacity and guests pass straight
         * through to the built object.
         */
        public Builder withCapacity(Integer capacity) {
            this.capacity = capacity;
            return this;
        }

        public Builder withGuests(Integer guests) {
            this.guests = guests;
            return this;
        }

        public Builder withFlagged(Boolean isFlagged) {
            this.isFlagged = isFlagged;
            return this;
        }

        public Builder withReference(String reference) {
            this.reference = reference;
            return this;
        }

        /**
         * The argument list mirrors the field order above; any change to those fields must be
         * matched here.
         */
        public AppMain build() {
            return new AppMain(productId, productVersion, description, location,
                    owner, host, isValid, isPaid, isCancelled,
                    isVisible, isRefundable, status, isArchived,
                    startTime, endTime, createdAt, note, isConfirmed,
                    checkedInAt, capacity, guests, isFlagged, reference);
        }
    }
}
