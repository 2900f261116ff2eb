/*
 * Holds one immutable-from-outside status record and exposes it through the LicenseStatus getters,
 * with a nested Builder as the usual way to fill it. The Builder collects values through chained
 * setters and hands them all to the Lombok-generated all-arguments constructor in build(). The
 * record has no setters, so after construction its fields change only through code inside this
 * class.
 */
package com.solrirel.licensing10;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.account.TaskGroup;
import lombok.AllArgsConstructor;

public final @AllArgsConstructor class TaskRecord implements LicenseStatus  {
    /**
     * Returned by getProductId, so the builder's name value is what callers see as the product id.
     */
    private String name;
    /**
     * Returned by getProductVersion. Because name, code, title, description and notes are all
     * Strings, swapping two of them in the constructor call would still compile but silently mix
     * up values.
     */
    private String code;
    private String title;
    private String description;
    private TaskGroup group;
    private Owner parent;
    /**
     * Reported through isValid rather than a getter named after the field.
     */
    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean active;
    private boolean archived;
    private LocalizedMessage kind;
    private boolean flagged;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String notes;
    private boolean hidden;
    private LocalDateTime closedAt;
    /**
     * Priority, rank and checked are boxed, so they stay null when the builder never sets them,
     * unlike the primitive flags, which always hold true or false.
     */
    private Integer priority;
    private Integer rank;
    private Boolean checked;
    private String extra;

    @Override
    public String getProductId() {
        return name;
    }

    @Override
    public String getProductVersion() {
        return code;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public TaskGroup getGroup() {
        return group;
    }

    @Override
    public Owner getParent() {
        return parent;
    }

    /**
     * A record counts as valid only when the builder's enabled flag was set; the builder default
     * is false, so records are invalid unless enabled(true) is called.
     */
    @Override
    public boolean isValid() {
        return enabled;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public LocalizedMessage getKind() {
        return kind;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public LocalDateTime getClosedAt() {
        return closedAt;
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

    @Override
    public Integer getRank() {
        return rank;
    }

    @Override
    public Boolean getChecked() {
        return checked;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Every setter stores its argument unchecked and returns the same builder, so calls can be
     * chained in any order and a later call for the same field overwrites an earlier one; nulls
     * pass straight through to the record.
     */
    public static class Builder {
        private String name;
        private String code;
        private String title;
        private String description;
        private TaskGroup group;
        private Owner parent;
        private boolean enabled = false;
        private boolean visible = false;
        private boolean locked = false;
        /**
         * Active is the only flag that defaults to true, so a builder left untouched yields an
         * active but invalid, invisible, unlocked, unarchived, unflagged and unhidden record.
         */
        private boolean active = true;
        private boolean archived = false;
        private LocalizedMessage kind;
        private boolean flagged = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String notes;
        private boolean hidden = false;
        private LocalDateTime closedAt;
        /**
         * Reference fields from here to the end default to null, since Java gives object fields no
         * value until a setter is called.
         */
        private Integer priority;
        private Integer rank;
        private Boolean checked;
        private String extra;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder group(TaskGroup group) {
            this.group = group;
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

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder kind(LocalizedMessage kind) {
            this.kind = kind;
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

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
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

        public Builder checked(Boolean checked) {
            this.checked = checked;
            return this;
        }

        public Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Each call creates a new record from the builder's current values, so one builder can
         * produce several records, and setters called after build() do not alter records already
         * built; the argument order must match the field order of TaskRecord exactly.
         */
        public TaskRecord build() {
            return new TaskRecord(name, code, title, description,
                    group, parent, enabled, visible, locked,
                    active, archived, kind, flagged, createdAt,
                    updatedAt, expiresAt, notes, hidden, closedAt,
                    priority, rank, checked, extra);
        }
    }
}
