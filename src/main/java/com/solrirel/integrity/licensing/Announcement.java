/*
 * Holds one announcement's text, parent link, fallback result, status flags, timestamps and
 * ranking values as a LicenseStatus, with getters but no mutators in this class. Lombok generates
 * the all-arguments constructor and the getters. Values can be supplied either through that
 * constructor or through the nested Builder, whose build() passes every collected field to the
 * constructor in declaration order.
 */
package com.solrirel.integrity.licensing;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.license.integrity.ParentInfo;
import com.solrirel.license4.Messages.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The generated constructor takes one parameter per field, in declaration order, and build()
 * relies on that order. Moving or inserting a field without matching build() can silently swap
 * neighbours of the same type, such as title and subject, or locked and enabled.
 */
@AllArgsConstructor
public final class Announcement implements LicenseStatus {

    @Getter private String name;
    @Getter private String title;
    @Getter private String subject;
    @Getter private String body;
    @Getter private ParentInfo parent;
    @Getter private ConstructResult fallback;
    /**
     * For primitive boolean fields Lombok names the getter isActive(), isVisible() and so on, so
     * these read false, never null, even when no value was chosen.
     */
    @Getter private boolean active;
    @Getter private boolean visible;
    @Getter private boolean locked;
    @Getter private boolean enabled;
    @Getter private boolean archived;
    @Getter private LocalizedMessage kind;
    @Getter private boolean deleted;
    @Getter private LocalDateTime createdAt;
    @Getter private LocalDateTime updatedAt;
    @Getter private LocalDateTime expiresAt;
    @Getter private String note;
    @Getter private boolean pinned;
    @Getter private LocalDateTime scheduledAt;
    @Getter private Integer priority;
    @Getter private Integer rank;
    /**
     * As a wrapper Boolean, flagged gets getFlagged() rather than isFlagged(). It stays null
     * unless set, so unboxing it without a null check throws a NullPointerException.
     */
    @Getter private Boolean flagged;
    @Getter private String tag;



    /**
     * Fluent builder: each withX call stores one value and returns this, so calls chain in any
     * order and a later call for the same field overwrites an earlier one. Anything never set
     * keeps the default below, which is null for object fields. Each build() returns a new
     * Announcement that holds the same object references the builder held.
     */
    public static class Builder {
        private String name;
        private String title;
        private String subject;
        private String body;
        private ParentInfo parent;
        private ConstructResult fallback;
        private boolean active = false;
        private boolean visible = false;
        private boolean locked = false;
        /**
         * Enabled is the only flag that defaults to true, so a built announcement is enabled
         * unless withEnabled(false) is called.
         */
        private boolean enabled = true;
        private boolean archived = false;
        private LocalizedMessage kind;
        private boolean deleted = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime scheduledAt;
        /**
         * Priority and rank are Integer rather than int, so "not set" stays null instead of
         * becoming 0.
         */
        private Integer priority;
        private Integer rank;
        private Boolean flagged;
        private String tag;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }
        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder withSubject(String subject) {
            this.subject = subject;
            return this;
        }
        public Builder withBody(String body) {
            this.body = body;
            return this;
        }
        public Builder withParent(ParentInfo parent) {
            this.parent = parent;
            return this;
        }
        public Builder withFallback(ConstructResult fallback) {
            this.fallback = fallback;
            return this;
        }
        public Builder withActive(boolean active) {
            this.active = active;
            return this;
        }
        public Builder withVisible(boolean visible) {
            this.visible = visible;
            return this;
        }
        public Builder withLocked(boolean locked) {
            this.locked = locked;
            return this;
        }
        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        public Builder withArchived(boolean archived) {
            this.archived = archived;
            return this;
        }
        public Builder withKind(LocalizedMessage kind) {
            this.kind = kind;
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
        public Builder withPriority(Integer priority) {
            this.priority = priority;
            return this;
        }
        public Builder withRank(Integer rank) {
            this.rank = rank;
            return this;
        }
        public Builder withFlagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }
        /**
         * No checks run here, so a missing name, kind or timestamp reaches the instance as null.
         * The arguments are positional and must follow the field order of the generated
         * constructor.
         */
        public Announcement build() {
            return new Announcement(
                    name,
                    title,
                    subject,
                    body,
                    parent,
                    fallback,
                    active,
                    visible,
                    locked,
                    enabled,
                    archived,
                    kind,
                    deleted,
                    createdAt,
                    updatedAt,
                    expiresAt,
                    note,
                    pinned,
                    scheduledAt,
                    priority,
                    rank,
                    flagged,
                    tag
            );
        }
    }
}
