/*
 * Holds one order's data as a value object that satisfies LicenseStatus, with read access through
 * generated getters and no setters. Instances come either from the generated all-arguments
 * constructor or from the nested Builder, which collects values through chained setters and passes
 * them to that constructor in one call. The Builder fills in defaults for any value not set:
 * taxable starts true, every other primitive flag starts false, and every reference field starts
 * null.
 */
package com.solrirel.jarintegrity;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.model.Role;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok builds the constructor's parameters in field declaration order, so moving a field changes
 * which argument lands where. With four String fields and many boolean fields in a row, a swap
 * still compiles but silently misassigns values.
 */
@AllArgsConstructor
@Getter
public final class OrderRecord implements LicenseStatus {

    private String reference;

    private String title;

    private String owner;

    private String region;

    private Role customer;

    private Owner address;

    /**
     * The primitive booleans get is-style getters such as isActive(), while the Boolean field
     * flagged below gets getFlagged().
     */
    private boolean active;

    private boolean express;

    private boolean refundable;

    private boolean taxable;

    private boolean gift;

    private LocalizedMessage paymentMethod;

    private boolean archived;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    private LocalDateTime dueAt;

    private String note;

    private boolean cancelled;

    private LocalDateTime shippedAt;

    /**
     * These wrapper types can be null, which separates a value never given from zero or false; the
     * primitive fields cannot make that distinction.
     */
    private Integer quantity;

    private Integer priority;

    private Boolean flagged;

    private String label;

    /**
     * Mutable and unsynchronized, so one instance should not be filled from several threads at
     * once. It can call build repeatedly, and each result captures the values current at that
     * moment, so later setter calls do not change records already built.
     */
    public static class Builder {
        private String reference;
        private String title;
        private String owner;
        private String region;
        private Role customer;
        private Owner address;
        private boolean active = false;
        private boolean express = false;
        private boolean refundable = false;
        /**
         * This is the only default that is true, so a record built without setTaxable(false) is
         * taxable, while the constructor called directly takes whatever value is passed.
         */
        private boolean taxable = true;
        private boolean gift = false;
        private LocalizedMessage paymentMethod;
        private boolean archived = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime dueAt;
        private String note;
        private boolean cancelled = false;
        private LocalDateTime shippedAt;
        private Integer quantity;
        private Integer priority;
        private Boolean flagged;
        private String label;

        /**
         * Each setter returns this so calls can chain, e.g. new
         * OrderRecord.Builder().setReference(r).setQuantity(2).build(). Calling a setter twice
         * keeps the last value.
         */
        public Builder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setCustomer(Role customer) {
            this.customer = customer;
            return this;
        }

        public Builder setAddress(Owner address) {
            this.address = address;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setExpress(boolean express) {
            this.express = express;
            return this;
        }

        public Builder setRefundable(boolean refundable) {
            this.refundable = refundable;
            return this;
        }

        public Builder setTaxable(boolean taxable) {
            this.taxable = taxable;
            return this;
        }

        public Builder setGift(boolean gift) {
            this.gift = gift;
            return this;
        }

        public Builder setPaymentMethod(LocalizedMessage paymentMethod) {
            this.paymentMethod = paymentMethod;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder setCreatedAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder setUpdatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder setDueAt(LocalDateTime dueAt) {
            this.dueAt = dueAt;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }

        public Builder setShippedAt(LocalDateTime shippedAt) {
            this.shippedAt = shippedAt;
            return this;
        }

        public Builder setQuantity(Integer quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder setFlagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * The argument order must match the outer class's field order exactly. No field is
         * checked, so anything left unset reaches the record as null or as its Builder default.
         */
        public OrderRecord build() {
            return new OrderRecord(reference, title, owner, region,
                    customer, address, active, express, refundable,
                    taxable, gift, paymentMethod, archived, createdAt,
                    updatedAt, dueAt, note, cancelled, shippedAt,
                    quantity, priority, flagged, label);
        }
    }
}
