/*
 * Holds one license status record and serves its values through the LicenseStatus getters. Values
 * are gathered with the nested EntryBuilder's chained setters, and build() hands all of them to
 * the all-arguments constructor in one call. No setters exist on the outer class, so after
 * construction the fields can only be read. Most getters return their field as stored; a few
 * expose a field under a different name.
 */
package com.solrirel.licensing5;

import java.time.LocalDateTime;

import com.solrirel.license.account.AccountRole;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;

import lombok.AllArgsConstructor;

/**
 * Lombok generates a constructor that takes every field in declaration order. build() depends on
 * that order, so adding, removing or reordering a field means changing build() to match. Swapping
 * two fields of the same type, such as two booleans or two Strings, would still compile but
 * silently mix up the values.
 */
@AllArgsConstructor
public final class InfoProvider implements LicenseStatus {

    /**
     * Read through getProductId, not through a getter named after the field.
     */
    private String id;
    /**
     * Read through getProductVersion, so this holds whatever the caller treats as the version.
     */
    private String name;
    private String label;
    private String code;
    private AccountRole owner;
    private Owner source;
    /**
     * Read through isValid; nothing else feeds that result.
     */
    private boolean enabled;
    private boolean visible;
    private boolean archived;
    private boolean locked;
    private boolean deleted;
    private LocalizedMessage scope;
    private boolean published;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean pinned;
    private LocalDateTime scheduledAt;
    /**
     * priority, rank and flagged are boxed types, so they stay null when never set, unlike the
     * primitive flags, which default to false.
     */
    private Integer priority;
    private Integer rank;
    private Boolean flagged;
    private String comment;

    /**
     * Each setter stores its argument and returns the same builder, so calls can be chained in any
     * order. A later call to the same setter overwrites the earlier value. Object fields left
     * unset reach the record as null.
     */
    public static class EntryBuilder {

        private String id;
        private String name;
        private String label;
        private String code;
        private AccountRole owner;
        private Owner source;
        private boolean enabled = false;
        private boolean visible = false;
        private boolean archived = false;
        /**
         * This is the only flag that defaults to true. An entry built without setLocked(false)
         * therefore reports isLocked() as true, while every other primitive flag reports false
         * unless set.
         */
        private boolean locked = true;
        private boolean deleted = false;
        private LocalizedMessage scope;
        private boolean published = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime scheduledAt;
        private Integer priority;
        private Integer rank;
        private Boolean flagged;
        private String comment;

        public EntryBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public EntryBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public EntryBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public EntryBuilder setCode(String code) {
            this.code = code;
            return this;
        }

        public EntryBuilder setOwner(AccountRole owner) {
            this.owner = owner;
            return this;
        }

        public EntryBuilder setSource(Owner source) {
            this.source = source;
            return this;
        }

        public EntryBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public EntryBuilder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public EntryBuilder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public EntryBuilder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public EntryBuilder setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public EntryBuilder setScope(LocalizedMessage scope) {
            this.scope = scope;
            return this;
        }

        public EntryBuilder setPublished(boolean published) {
            this.published = published;
            return this;
        }

        public EntryBuilder setCreatedAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public EntryBuilder setUpdatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public EntryBuilder setExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public EntryBuilder setNote(String note) {
            this.note = note;
            return this;
        }

        public EntryBuilder setPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public EntryBuilder setScheduledAt(LocalDateTime scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        public EntryBuilder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public EntryBuilder setRank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public EntryBuilder setFlagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public EntryBuilder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Creates a new record from the builder's current values each time it is called. One
         * builder can therefore produce several records, and changes made after a build do not
         * affect records already built.
         */
        public InfoProvider build() {
            return new InfoProvider(id, name, label, code,
                    owner, source, enabled, visible, archived,
                    locked, deleted, scope, published, createdAt,
                    updatedAt, expiresAt, note, pinned, scheduledAt,
                    priority, rank, flagged, comment);
        }
    }

    @Override
    public String getProductId() {
        // Returns the id as set on the builder, or null if setId was never called.
        return this.id;
    }

    @Override
    public String getProductVersion() {
        // Returns the name field, as the constructor mapping places it.
        return this.name;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public AccountRole getOwner() {
        return this.owner;
    }

    @Override
    public Owner getSource() {
        return this.source;
    }

    @Override
    public boolean isValid() {
        // Returns only the enabled flag. expiresAt, deleted, archived and locked play no part in
        // the result, so an entry can be expired or deleted and still report valid.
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
    public boolean isLocked() {
        // Reports true for entries whose builder never called setLocked.
        return this.locked;
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    public LocalizedMessage getScope() {
        return this.scope;
    }

    @Override
    public boolean isPublished() {
        return this.published;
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
        // Returns null when no expiry was set; no comparison against the current time happens
        // here.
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
    public Integer getPriority() {
        // May return null, so unboxing it into an int throws NullPointerException when setPriority
        // was never called.
        return this.priority;
    }

    @Override
    public Integer getRank() {
        return this.rank;
    }

    @Override
    public Boolean getFlagged() {
        // Returns null, not false, when setFlagged was never called, so callers must check before
        // using it in a condition.
        return this.flagged;
    }

    public String getComment() {
        return this.comment;
    }

}
