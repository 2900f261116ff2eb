/*
 * BookingRecord is an immutable value object that exposes booking data through the LicenseStatus
 * interface. Its fields are set once through a Lombok-generated all-arguments constructor, and the
 * class has no setters. The nested Builder collects values one by one, starting from defaults,
 * then passes them all to that constructor in build(). Several interface accessors read fields
 * with different names, so go by the getter bodies when mapping interface properties to fields.
 */
package com.solrirel.booking.model;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.model.Category;
import com.solrirel.license.model.ParentEntry;

import lombok.AllArgsConstructor;

/**
 * Lombok generates a public constructor that takes all 23 fields in declaration order.
 * Builder.build() depends on that order, so reordering or inserting fields here changes which
 * argument fills which field.
 */
@AllArgsConstructor
public final class BookingRecord implements LicenseStatus {
    /**
     * Holds the value returned by getProductId(), and title holds the value returned by
     * getProductVersion(). The interface names differ from the field names.
     */
    private String code;
    private String title;
    private String label;
    private String summary;
    private Category category;
    
    private ParentEntry parent;
    /**
     * Returned by isValid(), so a record counts as valid only when it was built with active set to
     * true.
     */
    private boolean active;
    private boolean visible;
    private boolean locked;
    private boolean enabled;
    private boolean archived;
    
    private LocalizedMessage status;
    private boolean flagged;
    
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean pinned;
    private LocalDateTime scheduledAt;
    /**
     * Priority, rank and required are boxed types and can be null when never set. The other flags
     * are primitives and always hold true or false.
     */
    private Integer priority;
	private Integer rank;
    private Boolean required;
	private String remark;

    /**
     * Each accessor returns its field directly, with no copying, defaulting or null check.
     */
    @Override
    public String getProductId() { return code; }
    @Override
    public String getProductVersion() { return title; }
    @Override
    public String getLabel() { return label; }
    @Override
    public String getSummary() { return summary; }
    @Override
    public Category getCategory() { return category; }
    
    @Override
    public ParentEntry getParent() { return parent; }
    /**
     * Maps the interface's validity check onto the active flag rather than onto a field named
     * valid.
     */
    @Override
    public boolean isValid() { return active; }
    @Override
    public boolean isVisible() { return visible; }
    @Override
    public boolean isLocked() { return locked; }
    @Override
    public boolean isEnabled() { return enabled; }
    @Override
    public boolean isArchived() { return archived; }

    @Override
    public LocalizedMessage getStatus() { return status; }
    @Override
    public boolean isFlagged() { return flagged; }

    @Override
    public LocalDateTime getCreatedAt() { return createdAt; }
    @Override
    public LocalDateTime getUpdatedAt() { return updatedAt; }
    @Override
    public LocalDateTime getExpiresAt() { return expiresAt; }
    
    @Override
    public String getNote() { return note; }
    @Override
    public boolean isPinned() { return pinned; }
    @Override
    public LocalDateTime getScheduledAt() { return scheduledAt; }
    @Override
    public Integer getPriority() { return priority; }
    @Override
    public Integer getRank() { return rank; }
    @Override
    public Boolean getRequired() { return required; }

    public String getRemark() { return remark; }

    /**
     * A fluent builder in which every setter stores its argument and returns the same instance, so
     * calls can be chained in any order. One builder can call build() several times, and each call
     * produces a separate record from the current values.
     */
    public static class Builder {
        private String code;
        private String title;
        private String label;
        private String summary;
        private Category category;
        private ParentEntry parent;
        private boolean active = false;
        private boolean visible = false;
        private boolean locked = false;
        /**
         * The only flag that defaults to true. A record built without calling enabled(...) is
         * enabled, while every other boolean defaults to false.
         */
        private boolean enabled = true;
        private boolean archived = false;
        private LocalizedMessage status;
        private boolean flagged = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime scheduledAt;
        private Integer priority;
        private Integer rank;
        private Boolean required;
        private String remark;

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder parent(ParentEntry parent) {
            this.parent = parent;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder status(LocalizedMessage status) {
            this.status = status;
            return this;
        }

        public Builder flagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder createdAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder pinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder scheduledAt(LocalDateTime scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder rank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public Builder required(Boolean required) {
            this.required = required;
            return this;
        }

        public Builder remark(String remark) {
            this.remark = remark;
            return this;
        }

        /**
         * No field is checked or required, so a builder with nothing set yields a record whose
         * object fields are null and whose flags are their defaults. Arguments are positional, and
         * many share a type, for example four Strings in a row. A swap would compile without
         * error, so this list must follow the field order exactly.
         */
        public BookingRecord build() {
            return new BookingRecord(code, title, label, summary,
                    category, parent, active, visible, locked,
                    enabled, archived, status, flagged, createdAt,
                    updatedAt, expiresAt, note, pinned, scheduledAt,
                    priority, rank, required, remark);
        }
    }
}
