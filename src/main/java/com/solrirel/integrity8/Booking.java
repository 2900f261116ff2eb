/*
 * Represents a booking as a read-only value that exposes its data through the LicenseStatus
 * interface. Callers fill a Builder with chained with-calls and then call build(), which passes
 * every builder field to the Lombok-generated all-args constructor. No setters exist, so a
 * Booking's fields stay as built. Some interface getters return fields with different names:
 * getProductId returns reference and getProductVersion returns title.
 */
package com.solrirel.integrity8;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.account.Principal;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;

/** Immutable Booking class. */
@AllArgsConstructor
public final class Booking implements LicenseStatus {

    /**
     * Returned by getProductId, so the interface sees the booking reference as the product id.
     */
    private String reference;
    /**
     * Returned by getProductVersion, so the title stands in for the interface's product version.
     */
    private String title;
    private String notes;
    private String status;
    private Principal owner;
    private Owner customer;

    /**
     * Lombok's constructor takes parameters in field declaration order, so reordering or inserting
     * fields changes which value lands where; Builder.build must be kept in step.
     */
    private boolean active;
    private boolean paid;
    private boolean cancelled;
    private boolean visible;
    private boolean archived;
    private LocalizedMessage category;
    private boolean urgent;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private LocalDateTime deadline;
    private String memo;
    private boolean flagged;
    private LocalDateTime closedAt;
    /**
     * Boxed types, so quantity and count can be null when never set, unlike the primitive flags
     * above.
     */
    private Integer quantity;
    private Integer count;
    /**
     * Boxed Boolean with three states: true, false, or null when the builder never received a
     * value.
     */
    private Boolean confirmed;
    private String comment;

    @Override
    public String getProductId() {
        // Maps reference onto the interface's product id, with no conversion or null check.
        return reference;
    }

    @Override
    public String getProductVersion() {
        // Maps title onto the interface's product version, returning it unchanged.
        return title;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public Principal getOwner() {
        return owner;
    }

    @Override
    public Owner getCustomer() {
        return customer;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isPaid() {
        return paid;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public LocalizedMessage getCategory() {
        return category;
    }

    @Override
    public boolean isUrgent() {
        return urgent;
    }

    @Override
    public LocalDateTime getStartTime() {
        return startTime;
    }

    @Override
    public LocalDateTime getEndTime() {
        return endTime;
    }

    @Override
    public LocalDateTime getDeadline() {
        return deadline;
    }

    @Override
    public String getMemo() {
        return memo;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public LocalDateTime getClosedAt() {
        return closedAt;
    }

    @Override
    public Integer getQuantity() {
        return quantity;
    }

    @Override
    public Integer getCount() {
        return count;
    }

    @Override
    public Boolean getConfirmed() {
        // Can return null, so a caller that unboxes it straight into a boolean throws
        // NullPointerException when confirmed was never set.
        return confirmed;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Fluent builder: each with-method stores its argument without validation and returns the same
     * builder. A later call for the same field replaces the earlier value.
     */
    public static class Builder {

        private String reference;
        private String title;
        private String notes;
        private String status;
        private Principal owner;
        private Owner customer;

        /**
         * Primitive flags start with explicit defaults, so a Booking built without calling their
         * with-methods still gets a defined value.
         */
        private boolean active = false;
        private boolean paid = false;
        private boolean cancelled = false;
        /**
         * The only flag that defaults to true; new Builder().withReference("R1").build() yields
         * isVisible() true, isActive() false and getQuantity() null.
         */
        private boolean visible = true;
        private boolean archived = false;
        private LocalizedMessage category;
        private boolean urgent = false;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private LocalDateTime deadline;
        private String memo;
        private boolean flagged = false;
        private LocalDateTime closedAt;
        private Integer quantity;
        private Integer count;
        private Boolean confirmed;
        private String comment;

        /**
         * Accepts null, which build then passes through to getProductId unchanged.
         */
        public Builder withReference(String reference) {
            this.reference = reference;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder withStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder withOwner(Principal owner) {
            this.owner = owner;
            return this;
        }

        public Builder withCustomer(Owner customer) {
            this.customer = customer;
            return this;
        }

        public Builder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder withPaid(boolean paid) {
            this.paid = paid;
            return this;
        }

        public Builder withCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }

        public Builder withVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder withArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder withCategory(LocalizedMessage category) {
            this.category = category;
            return this;
        }

        public Builder withUrgent(boolean urgent) {
            this.urgent = urgent;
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

        public Builder withDeadline(LocalDateTime deadline) {
            this.deadline = deadline;
            return this;
        }

        public Builder withMemo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder withFlagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder withClosedAt(LocalDateTime closedAt) {
            this.closedAt = closedAt;
            return this;
        }

        public Builder withQuantity(Integer quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder withCount(Integer count) {
            this.count = count;
            return this;
        }

        public Builder withConfirmed(Boolean confirmed) {
            this.confirmed = confirmed;
            return this;
        }

        public Builder withComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Creates and returns a new immutable instance of the {@link Booking} class.
         * All fields are copied from the builder's current state.
         *
         * @return a new immutable Booking instance
         */
        public Booking build() {
            // Arguments follow the field declaration order that Lombok's constructor expects.
            // Swapping two same-typed neighbours, such as paid and cancelled, still compiles but
            // silently exchanges their values. The builder stays usable after build, so repeated
            // calls give separate Bookings that hold the same object references.
            return new Booking(reference, title, notes, status,
                    owner, customer, active, paid, cancelled,
                    visible, archived, category, urgent,
                    startTime, endTime, deadline, memo, flagged,
                    closedAt, quantity, count, confirmed, comment);
        }
    }
}
