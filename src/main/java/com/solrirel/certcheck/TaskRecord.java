/*
 * Holds one record's text, owner, status, flags, timestamps and optional ranking and approval
 * values. Lombok generates getters for them, and no setters are declared, so values are set only
 * at construction. Records come either from the Lombok all-args constructor or from the nested
 * Builder, whose fluent setters collect values and whose build() passes them to that constructor.
 * The Builder supplies defaults that the raw constructor does not, so the two paths can give
 * different records when fields are omitted.
 */
package com.solrirel.certcheck;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.account.role.Status;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class TaskRecord implements LicenseStatus {
    /**
     * These four String fields share a type, so swapping two of their declarations would still
     * compile but would silently shift values, for example putting the title into key in build().
     */
    private String key;
    private String title;
    private String label;
    private String summary;

    private Status status;
    private Owner owner;
    private boolean enabled;
    private boolean locked;
    private boolean hidden;
    private boolean visible;
    private boolean archived;

    private LocalizedMessage category;
    private boolean pinned;

    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;

    private String note;
    private boolean flagged;

    private LocalDateTime scheduledAt;

    /**
     * Boxed types let priority, rank and approved stay null when never set, which keeps "unset"
     * apart from 0 or false; unboxing a null one throws NullPointerException.
     */
    private Integer priority;
    private Integer rank;

    private Boolean approved;
    private String comment;

    /**
     * Fields start as null or at the defaults below. Each setter overwrites one field and returns
     * this so calls can chain, and a later call for the same field replaces an earlier one.
     */
    public static class Builder {
        private String key;
        private String title;
        private String label;
        private String summary;

        private Status status;

        private Owner owner;
        private boolean enabled = false;
        private boolean locked = false;
        private boolean hidden = false;
        /**
         * visible is the only flag that defaults to true, so a record built without setVisible is
         * visible, whereas the all-args constructor needs every flag given explicitly.
         */
        private boolean visible = true;
        private boolean archived = false;

        private LocalizedMessage category;
        private boolean pinned = false;

        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;

        private String note;
        private boolean flagged = false;

        private LocalDateTime scheduledAt;

        private Integer priority;
        private Integer rank;

        private Boolean approved;
        private String comment;

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setStatus(Status status) {
            this.status = status;
            return this;
        }

        public Builder setOwner(Owner owner) {
            this.owner = owner;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder setCategory(LocalizedMessage category) {
            this.category = category;
            return this;
        }

        public Builder setPinned(boolean pinned) {
            this.pinned = pinned;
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

        public Builder setExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setFlagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder setScheduledAt(LocalDateTime scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        public Builder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder setRank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public Builder setApproved(Boolean approved) {
            this.approved = approved;
            return this;
        }

        public Builder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Passes the builder's current values by position, in field declaration order. The builder
         * keeps its state, so calling build() again, perhaps after more setters, gives a separate
         * record that holds the same Owner, Status and LocalizedMessage references.
         */
        public TaskRecord build() {
            return new TaskRecord(
                    key,
                    title,
                    label,
                    summary,
                    status,
                    owner,
                    enabled,
                    locked,
                    hidden,
                    visible,
                    archived,
                    category,
                    pinned,
                    createdAt,
                    updatedAt,
                    expiresAt,
                    note,
                    flagged,
                    scheduledAt,
                    priority,
                    rank,
                    approved,
                    comment
            );
        }
    }
}
