/*
 * Carries a record's text identifiers, owner and parent references, state flags, timestamps and
 * ordering values as one value object that implements LicenseStatus. Lombok generates a getter for
 * every field and a single constructor taking all 23 fields in declaration order, and no setters,
 * so values enter only through that constructor. The nested Builder gathers values through chained
 * setters, and build() passes them positionally to that constructor.
 */
package com.solrirel.diagnostics;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Primitive boolean fields get is-prefixed getters such as isEnabled(), while the boxed flagged
 * field gets getFlagged().
 */
@Getter
@AllArgsConstructor
public final class RecordItem implements LicenseStatus{

    private String label;
    private String code;
    private String category;
    private String source;

    private Role owner;
    private Owner parent;

    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean active;
    private boolean archived;

    private LocalizedMessage status;
    private boolean deleted;

    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;

    private String note;
    private boolean pinned;

    private LocalDateTime scheduledAt;

    /**
     * These three are boxed, so null means "never set". A caller that unboxes them without a null
     * check throws NullPointerException.
     */
    private Integer priority;
    private Integer rank;
    private Boolean flagged;
    private String tag;

    /**
     * The builder is mutable and each setter returns this for chaining. build() copies the current
     * values into a new item, so later setter calls do not change an item already built, though
     * both still share the same referenced objects.
     */
    public static class Builder {

        private String label;
        private String code;
        private String category;
        private String source;

        private Role owner;
        private Owner parent;

        // Every flag starts off except "active".
        private boolean enabled = false;
        private boolean visible = false;
        private boolean locked = false;
        private boolean active = true;
        private boolean archived = false;

        private LocalizedMessage status;
        private boolean deleted = false;

        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;

        private String note;
        private boolean pinned = false;

        private LocalDateTime scheduledAt;

        /**
         * Boxed builder fields start as null and reach the item unchanged when their setters are
         * never called.
         */
        private Integer priority;
        private Integer rank;
        private Boolean flagged;
        private String tag;

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setOwner(Role owner) {
            this.owner = owner;
            return this;
        }

        public Builder setParent(Owner parent) {
            this.parent = parent;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder setStatus(LocalizedMessage status) {
            this.status = status;
            return this;
        }

        public Builder setDeleted(boolean deleted) {
            this.deleted = deleted;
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

        public Builder setPinned(boolean pinned) {
            this.pinned = pinned;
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

        public Builder setFlagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * There is no validation here. For example, a builder with nothing set yields an item
         * whose references and boxed values are all null, with active true and every other
         * primitive flag false. The arguments are listed in the same order as the fields.
         */
        public RecordItem build() {
            return new RecordItem(label, code, category, source,
                    owner, parent, enabled, visible, locked,
                    active, archived, status, deleted, createdAt,
                    updatedAt, expiresAt, note, pinned, scheduledAt,
                    priority, rank, flagged, tag);
        }
    }
}
