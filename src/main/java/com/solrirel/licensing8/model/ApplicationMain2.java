/*
 * Holds one license status record that satisfies LicenseStatus, exposing each stored value through
 * a getter and offering no setters. Instances come from the all-arguments constructor or from the
 * nested Builder, whose chained setters fill fields one by one and whose build() hands them all to
 * that constructor in a single call. Two interface getters read fields with different names:
 * getProductId returns code and getProductVersion returns title. Primitive flags always hold a
 * value, while the Integer and Boolean fields and every reference field may be null when never
 * set.
 */
package com.solrirel.licensing8.model;

import java.time.LocalDateTime;

import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.model.Category;
import com.solrirel.account.role.Owner;

public final class ApplicationMain2 implements LicenseStatus {

    private String code;
    private String title;
    private String summary;
    private String location;
    private Category category;
    private Owner parent;
    private boolean enabled;
    private boolean visible;
    private boolean archived;
    private boolean active;
    private boolean locked;
    private LocalizedMessage status;
    private boolean deleted;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean flagged;
    private LocalDateTime closedAt;
    /**
     * Boxed Integer and Boolean fields let null mean unset; callers that unbox getPriority,
     * getRank or getApproved into primitives get a NullPointerException when the value is null.
     */
    private Integer priority;
    private Integer rank;
    private Boolean approved;
    private String remark;

    /**
     * Arguments are positional and many share a type (six Strings, seven booleans, four
     * LocalDateTimes), so swapping two of the same type still compiles but silently stores values
     * in the wrong fields; the Builder avoids this by naming each value.
     */
    public ApplicationMain2(
            String code, String title, String summary, String location,
            Category category, Owner parent,
            boolean enabled, boolean visible, boolean archived, boolean active, boolean locked, LocalizedMessage status,
            boolean deleted,
            LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt,
            String note, boolean flagged, LocalDateTime closedAt,
            Integer priority, Integer rank, Boolean approved, String remark) {

        this.code = code;
        this.title = title;
        this.summary = summary;
        this.location = location;
        this.category = category;
        this.parent = parent;
        this.enabled = enabled;
        this.visible = visible;
        this.archived = archived;
        this.active = active;
        this.locked = locked;
        this.status = status;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.flagged = flagged;
        this.closedAt = closedAt;
        this.priority = priority;
        this.rank = rank;
        this.approved = approved;
        this.remark = remark;
    }

    /**
     * The product id is served from the code field, so whatever was passed as code to the
     * constructor or Builder.code is what callers see here.
     */
    @Override
    public String getProductId() {
        return this.code;
    }

    /**
     * The product version is served from the title field; no separate version field exists.
     */
    @Override
    public String getProductVersion() {
        return this.title;
    }

    @Override
    public String getSummary() {
        return this.summary;
    }

    @Override
    public String getLocation() {
        return this.location;
    }

    @Override
    public Category getCategory() {
        return this.category;
    }

    @Override
    public Owner getParent() {
        return this.parent;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public boolean isArchived() {
        return this.archived;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public LocalizedMessage getStatus() {
        return this.status;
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
    public boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public LocalDateTime getClosedAt() {
        return this.closedAt;
    }

    @Override
    public Integer getPriority() {
        return this.priority;
    }

    @Override
    public Integer getRank() {
        return this.rank;
    }

    @Override
    public Boolean getApproved() {
        return this.approved;
    }

    public String getRemark() {
        return this.remark;
    }

    /**
     * Each setter stores its argument and returns this, so calls chain, for example new
     * Builder().code("A").title("B").build(); fields never set keep the defaults declared below,
     * and the same builder may call build() repeatedly, each call creating a new instance from its
     * current values.
     */
    public static class Builder {
        private String code;
        private String title;
        private String summary;
        private String location;
        private Category category;
        private Owner parent;
        /**
         * Flag defaults: a built object is active unless active(false) is called, while enabled,
         * visible, archived, locked, deleted and flagged start false; callers of the constructor
         * directly get no defaults and must pass every flag.
         */
        private boolean enabled = false;
        private boolean visible = false;
        private boolean archived = false;
        private boolean active = true;
        private boolean locked = false;
        /**
         * Every non-primitive field, status included, starts null, so build() with no setter calls
         * yields an object whose reference getters all return null and whose active flag alone is
         * true.
         */
        private LocalizedMessage status;
        private boolean deleted = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean flagged = false;
        private LocalDateTime closedAt;
        private Integer priority;
        private Integer rank;
        private Boolean approved;
        private String remark;

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder parent(Owner parent) {
            this.parent = parent;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder status(LocalizedMessage status) {
            this.status = status;
            return this;
        }

        public Builder deleted(boolean deleted) {
            this.deleted = deleted;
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

        public Builder flagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder closedAt(LocalDateTime closedAt) {
            this.closedAt = closedAt;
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

        public Builder approved(Boolean approved) {
            this.approved = approved;
            return this;
        }

        public Builder remark(String remark) {
            this.remark = remark;
            return this;
        }

        /**
         * Passes the builder's current values in exactly the constructor's parameter order, which
         * must be kept in step with that signature. References are passed as they are, so the
         * built object and the builder share the same Category, Owner and LocalizedMessage
         * objects; later setter calls only replace builder fields and leave objects already built
         * unchanged.
         */
        public ApplicationMain2 build() {
            return new ApplicationMain2(code, title, summary, location,
                    category, parent, enabled, visible, archived,
                    active, locked, status, deleted, createdAt,
                    updatedAt, expiresAt, note, flagged, closedAt,
                    priority, rank, approved, remark);
        }
    }

}
