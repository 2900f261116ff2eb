/*
 * Holds one license status entry as a value object that callers assemble through the nested
 * Builder and then read through Lombok-generated getters, since no setters are declared. Builder
 * gathers each field through chained calls, and build hands them all to the Lombok all-args
 * constructor in one step. The two sides depend on matching field order: the constructor takes its
 * parameters in the order the fields are declared in the outer class.
 */
package com.solrirel.floatinglicense;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Category;
import com.solrirel.account.role.Owner;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * License status entry; instances are created through {@link Builder}.
 */
@AllArgsConstructor
@Getter
public final class ScheduleItem implements LicenseStatus {

    private String reference;

    private String title;

    private String description;

    private String location;

    private Category category;

    private Owner parent;

    /**
     * The six primitive flags from here on can never be null. An entry built without setting one
     * gets the Builder's default rather than an unset state.
     */
    private boolean active;

    private boolean cancelled;

    private boolean archived;

    private boolean visible;

    private boolean locked;

    private LocalizedMessage level;

    private boolean deleted;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    private LocalDateTime startedAt;

    private String note;

    private boolean pinned;

    private LocalDateTime endedAt;

    /**
     * The priority, rank and enabled fields are boxed types, so they stay null when the Builder
     * never sets them. A caller that unboxes them without a null check will throw.
     */
    private Integer priority;

    private Integer rank;

    private Boolean enabled;

    @Getter
    private String tag;

    /**
     * Builder is a mutable, chainable holder: each setter stores its argument and returns the same
     * Builder. It does no validation, so null strings, times and references pass straight through
     * to the built entry.
     */
    public static class Builder {
        private String reference;
        private String title;
        private String description;
        private String location;
        private Category category;
        private Owner parent;
        /**
         * These defaults decide the state of an entry whose flags are never set. It starts
         * inactive, not cancelled, not archived, unlocked, not deleted and not pinned.
         */
        private boolean active = false;
        private boolean cancelled = false;
        private boolean archived = false;
        /**
         * This is the only flag that defaults to true, so an entry counts as visible unless
         * visible(false) is called.
         */
        private boolean visible = true;
        private boolean locked = false;
        private LocalizedMessage level;
        private boolean deleted = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime startedAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime endedAt;
        /**
         * Unlike the primitive flags, these boxed fields have no default and stay null until set.
         */
        private Integer priority;
        private Integer rank;
        private Boolean enabled;
        private String tag;

        public Builder reference(String reference) {
            this.reference = reference;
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

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder cancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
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

        public Builder level(LocalizedMessage level) {
            this.level = level;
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

        public Builder startedAt(LocalDateTime startedAt) {
            this.startedAt = startedAt;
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

        public Builder endedAt(LocalDateTime endedAt) {
            this.endedAt = endedAt;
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

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The arguments must follow the outer class's field declaration order, because the
         * all-args constructor takes its parameters in that order. Reordering either list would
         * move values between fields, and fields of the same type, such as the String or
         * LocalDateTime ones, would swap silently without a compile error. build can be called
         * more than once; each call makes a new entry from the Builder's current values.
         */
        public ScheduleItem build() {
            return new ScheduleItem(reference, title, description, location,
                    category, parent, active, cancelled, archived,
                    visible, locked, level, deleted, createdAt,
                    updatedAt, startedAt, note, pinned, endedAt,
                    priority, rank, enabled, tag);
        }
    }
}
