/*
 * Holds one immutable-by-interface snapshot of license status data and exposes it through the
 * LicenseStatus getters. Instances are made either by the Lombok-generated all-arguments
 * constructor or by the nested Builder, which collects values through chained with-calls and then
 * passes them, in declaration order, to that constructor. No setters exist, so after construction
 * the values seen through the getters never change. Several getters return a field whose name
 * differs from the interface method, so the mapping lives only in the getter bodies.
 */
package com.solrirel.licensing.client2;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Status;
import lombok.AllArgsConstructor;

/**
 * Lombok generates a public constructor whose parameters follow the field declaration order below.
 * Reordering, adding or removing a field changes that signature, and Builder.build must change
 * with it. Many neighbouring parameters share a type (String, boolean, LocalDateTime), so a
 * mismatch can still compile while silently swapping values.
 */
@AllArgsConstructor
public final class ScheduledTask implements LicenseStatus {
    /**
     * Exposed through getProductId rather than a getter of its own name.
     */
    private String label;

    private String description;
    private String category;
    private String reference;
    private Status status;
    private Owner owner;
    private boolean active;
    private boolean archived;
    private boolean locked;
    private boolean visible;
    private boolean enabled;
    /**
     * A LocalizedMessage, not a number or enum, so priority comparisons must go through that type.
     */
    private LocalizedMessage priority;
    private boolean deleted;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean pinned;
    private LocalDateTime scheduledAt;
    /**
     * Boxed types here and below may be null, unlike the primitive flags above, which always hold
     * true or false.
     */
    private Integer retryCount;
    private Integer sequence;
    private Boolean flag;
    private String extra;

    @Override
    public String getProductId() {
        // Product id comes from the label field; a builder user sets it with withLabel.
        return this.label;
    }

    @Override
    public String getProductVersion() {
        // Product version comes from the description field, set through withDescription.
        return this.description;
    }

    @Override
    public String getCategory() {
        return this.category;
    }

    @Override
    public String getReference() {
        return this.reference;
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    @Override
    public Owner getOwner() {
        return this.owner;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean isArchived() {
        return this.archived;
    }

    @Override
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public LocalizedMessage getPriority() {
        return this.priority;
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public LocalDateTime getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return this.expiresAt;
    }

    @Override
    public String getNote() {
        return this.note;
    }

    @Override
    public boolean isPinned() {
        return this.pinned;
    }

    @Override
    public LocalDateTime getScheduledAt() {
        return this.scheduledAt;
    }

    @Override
    public Integer getRetryCount() {
        return this.retryCount;
    }

    @Override
    public Integer getSequence() {
        return this.sequence;
    }

    @Override
    public Boolean getFlag() {
        return this.flag;
    }

    public String getExtra() {
        return this.extra;
    }

    /**
     * Mutable, chainable collector for the fields of ScheduledTask. Each with-call overwrites one
     * value and returns the same builder. Any value never set keeps the default below: null for
     * object fields, false for most booleans.
     */
    public static class Builder {
        private String label;
        private String description;
        private String category;
        private String reference;
        private Status status;
        private Owner owner;
        private boolean active = false;
        private boolean archived = false;
        private boolean locked = false;
        /**
         * The only flag that defaults to true. For example, new Builder().withLabel("x").build()
         * yields getProductId "x", isVisible true, isActive false and getRetryCount null.
         */
        private boolean visible = true;
        private boolean enabled = false;
        private LocalizedMessage priority;
        private boolean deleted = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime scheduledAt;
        /**
         * No default, so retryCount stays null rather than zero unless set.
         */
        private Integer retryCount;
        private Integer sequence;
        private Boolean flag;
        private String extra;

        /**
         * Accepts null, and no setter validates its input; checks on values must happen in the
         * caller or elsewhere.
         */
        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder withReference(String reference) {
            this.reference = reference;
            return this;
        }

        public Builder withStatus(Status status) {
            this.status = status;
            return this;
        }

        public Builder withOwner(Owner owner) {
            this.owner = owner;
            return this;
        }

        public Builder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder withArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder withLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder withVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder withPriority(LocalizedMessage priority) {
            this.priority = priority;
            return this;
        }

        public Builder withDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder withCreatedAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder withUpdatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder withExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder withNote(String note) {
            this.note = note;
            return this;
        }

        public Builder withPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder withScheduledAt(LocalDateTime scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        public Builder withRetryCount(Integer retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder withSequence(Integer sequence) {
            this.sequence = sequence;
            return this;
        }

        public Builder withFlag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder withExtra(String extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Each call makes a new ScheduledTask from the builder's current values, so one builder
         * can produce several instances, and later with-calls do not affect instances already
         * built. Arguments must stay in the same order as the fields.
         */
        public ScheduledTask build() {
            return new ScheduledTask(
                    label, description, category, reference, status, owner, active, archived, locked, visible, enabled,
                            priority,
                    deleted, createdAt, updatedAt, expiresAt, note, pinned, scheduledAt, retryCount, sequence,
                            flag, extra);
        }
    }
}
