package com.solrirel.license.core;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.account.role.Role;
import com.solrirel.license4.Messages.LocalizedMessage;

import lombok.Generated;

/** A booking with its attributes and a fluent builder. */
public final class Booking implements LicenseStatus {

    /** Booking code. */
    private String code;
    /** Name. */
    private String name;
    /** Free-text description. */
    private String description;
    /** Location. */
    private String location;
    /** Category. */
    private Role category;
    /** Owner. */
    private Owner owner;
    /** Whether the booking is enabled. */
    private boolean enabled;
    /** Whether the booking is visible. */
    private boolean visible;
    /** Whether the booking is locked. */
    private boolean locked;
    /** Whether the booking is active. */
    private boolean active;
    /** Whether the booking is archived. */
    private boolean archived;
    /** Venue. */
    private LocalizedMessage venue;
    /** Whether the booking is paid. */
    private boolean paid;
    /** Start time. */
    private LocalDateTime startTime;
    /** End time. */
    private LocalDateTime endTime;
    /** Deadline. */
    private LocalDateTime deadline;
    /** Free-text note. */
    private String note;
    /** Whether the booking recurs. */
    private boolean recurring;
    /** Time of cancellation. */
    private LocalDateTime cancelTime;
    /** Capacity. */
    private Integer capacity;
    /** Quota. */
    private Integer quota;
    /** Whether the booking is refundable. */
    private Boolean refundable;
    /** Reference. */
    private String reference;

    /** Creates a Booking with fully specified attributes. */
    @Generated
    public Booking(
            String code,
            String name,
            String description,
            String location,
            Role category,
            Owner owner,
            boolean enabled,
            boolean visible,
            boolean locked,
            boolean active,
            boolean archived,
            LocalizedMessage venue,
            boolean paid,
            LocalDateTime startTime,
            LocalDateTime endTime,
            LocalDateTime deadline,
            String note,
            boolean recurring,
            LocalDateTime cancelTime,
            Integer capacity,
            Integer quota,
            Boolean refundable,
            String reference) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.location = location;
        this.category = category;
        this.owner = owner;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.active = active;
        this.archived = archived;
        this.venue = venue;
        this.paid = paid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deadline = deadline;
        this.note = note;
        this.recurring = recurring;
        this.cancelTime = cancelTime;
        this.capacity = capacity;
        this.quota = quota;
        this.refundable = refundable;
        this.reference = reference;
    }

    @Override
    @Generated
    public String getProductId() {
        return this.code;
    }

    @Override
    @Generated
    public String getProductVersion() {
        return this.name;
    }

    @Override
    @Generated
    public String getDescription() {
        return this.description;
    }

    @Override
    @Generated
    public String getLocation() {
        return this.location;
    }

    @Override
    @Generated
    public Role getCategory() {
        return this.category;
    }

    @Override
    @Generated
    public Owner getOwner() {
        return this.owner;
    }

    @Override
    @Generated
    public boolean isValid() {
        return this.enabled;
    }

    @Override
    @Generated
    public boolean getVisible() {
        return this.visible;
    }

    @Override
    @Generated
    public boolean getLocked() {
        return this.locked;
    }

    @Override
    @Generated
    public boolean getActive() {
        return this.active;
    }

    @Override
    @Generated
    public boolean getArchived() {
        return this.archived;
    }

    @Override
    @Generated
    public LocalizedMessage getVenue() {
        return this.venue;
    }

    @Override
    @Generated
    public boolean getPaid() {
        return this.paid;
    }

    @Override
    @Generated
    public LocalDateTime getStartTime() {
        return this.startTime;
    }

    @Override
    @Generated
    public LocalDateTime getEndTime() {
        return this.endTime;
    }

    @Override
    @Generated
    public LocalDateTime getDeadline() {
        return this.deadline;
    }

    @Override
    @Generated
    public String getNote() {
        return this.note;
    }

    @Override
    @Generated
    public boolean getRecurring() {
        return this.recurring;
    }

    @Override
    @Generated
    public LocalDateTime getCancelTime() {
        return this.cancelTime;
    }

    @Override
    @Generated
    public Integer getCapacity() {
        return this.capacity;
    }

    @Override
    @Generated
    public Integer getQuota() {
        return this.quota;
    }

    @Override
    @Generated
    public Boolean getRefundable() {
        return this.refundable;
    }

    /** Returns the reference. */
    @Generated
    public String getReference() {
        return this.reference;
    }

    /** Fluent builder. */
    public static class Builder {
        private String code;
        private String name;
        private String description;
        private String location;
        private Role category;
        private Owner owner;
        private boolean enabled = false;
        private boolean visible = false;
        private boolean locked = false;
        private boolean active = true;
        private boolean archived = false;
        private LocalizedMessage venue;
        private boolean paid = false;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private LocalDateTime deadline;
        private String note;
        private boolean recurring = false;
        private LocalDateTime cancelTime;
        private Integer capacity;
        private Integer quota;
        private Boolean refundable;
        private String reference;

        /** Sets the booking code. */
        public Builder code(String code) {
            this.code = code;
            return this;
        }

        /** Sets the name. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Sets the free-text description. */
        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /** Sets the location. */
        public Builder location(String location) {
            this.location = location;
            return this;
        }

        /** Sets the category. */
        public Builder category(Role category) {
            this.category = category;
            return this;
        }

        /** Sets the owner. */
        public Builder owner(Owner owner) {
            this.owner = owner;
            return this;
        }

        /** Sets whether the booking is enabled. */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** Sets whether the booking is visible. */
        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /** Sets whether the booking is locked. */
        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        /** Sets whether the booking is active. */
        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        /** Sets whether the booking is archived. */
        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        /** Sets the venue. */
        public Builder venue(LocalizedMessage venue) {
            this.venue = venue;
            return this;
        }

        /** Sets whether the booking is paid. */
        public Builder paid(boolean paid) {
            this.paid = paid;
            return this;
        }

        /** Sets the start time. */
        public Builder startTime(LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        /** Sets the end time. */
        public Builder endTime(LocalDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        /** Sets the deadline. */
        public Builder deadline(LocalDateTime deadline) {
            this.deadline = deadline;
            return this;
        }

        /** Sets the note. */
        public Builder note(String note) {
            this.note = note;
            return this;
        }

        /** Sets whether the booking recurs. */
        public Builder recurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Sets the cancellation time. */
        public Builder cancelTime(LocalDateTime cancelTime) {
            this.cancelTime = cancelTime;
            return this;
        }

        /** Sets the capacity. */
        public Builder capacity(Integer capacity) {
            this.capacity = capacity;
            return this;
        }

        /** Sets the quota. */
        public Builder quota(Integer quota) {
            this.quota = quota;
            return this;
        }

        /** Sets whether the booking is refundable. */
        public Builder refundable(Boolean refundable) {
            this.refundable = refundable;
            return this;
        }

        /** Sets the reference. */
        public Builder reference(String reference) {
            this.reference = reference;
            return this;
        }

        /** Creates the booking. */
        public Booking build() {
            return new Booking(code, name, description, location, category, owner, enabled, visible, locked, active, archived, venue, paid, startTime, endTime, deadline, note, recurring, cancelTime, capacity, quota, refundable, reference);
        }
    }
}
