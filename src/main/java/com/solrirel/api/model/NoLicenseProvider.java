/*
 * A value object that carries a license status record: codes and texts, a category and owner,
 * state flags, timestamps and ordering numbers. Instances are made either through the Lombok
 * all-arguments constructor or through the nested Builder, which gathers values by chained setters
 * and hands them to that constructor in build(). Lombok supplies read-only access through getters;
 * the class itself declares no setters.
 */
package com.solrirel.api.model;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Category;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok orders the generated constructor's parameters exactly as the fields are declared below,
 * and Builder.build() passes its values in that same order. Many neighbours share a type (four
 * Strings, five booleans, three LocalDateTimes), so reordering or inserting a field here without
 * matching build() still compiles but silently puts values into the wrong fields.
 */
@AllArgsConstructor
@Getter
public final class NoLicenseProvider implements LicenseStatus {
    private String code;
    private String name;
    private String title;
    private String description;

    private Category category;
    private Owner parent;

    /**
     * Primitive flags can never be null; Lombok names their getters isEnabled(), isHidden() and so
     * on, while boxed fields such as active get getActive().
     */
    private boolean enabled;
    private boolean hidden;
    private boolean locked;
    private boolean visible;
    private boolean archived;
    private LocalizedMessage accessLevel;

    private boolean deleted;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;

    private String note;

    private boolean pinned;

    private LocalDateTime reviewedAt;

    /**
     * Boxed so that "not set" stays distinguishable: priority and rank remain null unless the
     * builder was given a value, rather than defaulting to 0.
     */
    private Integer priority;

    private Integer rank;

    /**
     * Unlike the primitive flags, active has no false default; a builder that never calls
     * setActive produces null here.
     */
    private Boolean active;

    private String label;

    /**
     * Fluent builder; all flags start off except {@code visible}, which starts on.
     */
    public static class Builder {

        private String code;
        private String name;
        private String title;
        private String description;

        private Category category;
        private Owner parent;

        private boolean enabled = false;
        private boolean hidden = false;
        private boolean locked = false;
        private boolean visible = true;
        private boolean archived = false;

        private LocalizedMessage accessLevel;

        private boolean deleted = false;

        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;

        private String note;

        private boolean pinned = false;

        private LocalDateTime reviewedAt;

        private Integer priority;

        private Integer rank;

        private Boolean active;

        private String label;

        /**
         * Each setter stores its argument as is, without validation or null checks, and returns
         * this so calls can be chained; calling one twice keeps the last value.
         */
        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setCategory(Category category) {
            this.category = category;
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

        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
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

        public Builder setAccessLevel(LocalizedMessage accessLevel) {
            this.accessLevel = accessLevel;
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

        public Builder setReviewedAt(LocalDateTime reviewedAt) {
            this.reviewedAt = reviewedAt;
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

        public Builder setActive(Boolean active) {
            this.active = active;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Builds and returns the NoLicenseProvider instance.
         */
        public NoLicenseProvider build() {
            // Arguments are positional and must follow the field order above. The builder's fields
            // are not reset afterwards, so calling build() again, or after more setter calls,
            // yields a new instance holding the current values, e.g. setRank(1).build() then
            // setRank(2).build() gives two objects with ranks 1 and 2 but otherwise equal fields.
            return new NoLicenseProvider(
                    code,
                    name,
                    title,
                    description,
                    category,
                    parent,
                    enabled,
                    hidden,
                    locked,
                    visible,
                    archived,
                    accessLevel,
                    deleted,
                    createdAt,
                    updatedAt,
                    expiresAt,
                    note,
                    pinned,
                    reviewedAt,
                    priority,
                    rank,
                    active,
                    label);
        }
    }
}
