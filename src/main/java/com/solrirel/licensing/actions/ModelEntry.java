/*
 * Wraps one licensed entry's state in an object that `LicenseStatus` callers can read, with every
 * value set at construction and no setter in this class. Values are gathered in the nested
 * `Builder`, which starts from fixed defaults, and `build()` passes all of them to the
 * Lombok-generated all-arguments constructor. Most getters return the field of the same name, but
 * some interface methods read differently named fields: `getProductId` returns `name`,
 * `getProductVersion` returns `description`, and `isValid` returns `enabled`. Object fields left
 * unset on the builder stay null in the built entry.
 */
package com.solrirel.licensing.actions;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.product.core.EntryNode;
import com.solrirel.account.role.Owner;

import lombok.AllArgsConstructor;

/**
 * Lombok generates a constructor taking all 23 fields as parameters, in the order the fields are
 * declared below, so adding, removing or reordering a field changes that signature and requires
 * matching edits to `Builder.build`.
 */
@AllArgsConstructor
public final class ModelEntry implements LicenseStatus {
    private String name;
    private String description;
    private String category;
    private String label;
    private EntryNode node;
    private Owner parent;
    private boolean enabled;
    private boolean hidden;
    private boolean readOnly;
    private boolean visible;
    private boolean deletable;
    private LocalizedMessage scope;
    private boolean archived;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime deletedAt;
    private String note;
    private boolean locked;
    private LocalDateTime lockedAt;
    /**
     * `sortOrder`, `level` and `flagged` use wrapper types, so they can be null when never set,
     * and callers that unbox them must check for null first.
     */
    private Integer sortOrder;
    private Integer level;
    private Boolean flagged;
    private String comment;

    @Override
    public String getProductId() {
        // The product identifier is served from the `name` field, so an entry built without
        // `name(...)` reports a null product id.
        return name;
    }

    @Override
    public String getProductVersion() {
        // The product version is served from the `description` field.
        return description;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public EntryNode getNode() {
        return node;
    }

    @Override
    public Owner getParent() {
        return parent;
    }

    @Override
    public boolean isValid() {
        // Validity is the `enabled` flag, and since the builder defaults it to false, an entry is
        // invalid unless `enabled(true)` was called.
        return enabled;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isDeletable() {
        return deletable;
    }

    @Override
    public LocalizedMessage getScope() {
        return scope;
    }

    @Override
    public boolean isArchived() {
        return archived;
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
    public LocalDateTime getDeletedAt() {
        return deletedAt;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public LocalDateTime getLockedAt() {
        return lockedAt;
    }

    @Override
    public Integer getSortOrder() {
        return sortOrder;
    }

    @Override
    public Integer getLevel() {
        return level;
    }

    @Override
    public Boolean getFlagged() {
        // Returns null rather than false when `flagged` was never given to the builder.
        return flagged;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Collects values through chained setters that each assign one field and return the same
     * builder, with no checks on any value. `build()` can be called repeatedly, and each call
     * creates a new `ModelEntry` from whatever the builder holds at that moment.
     */
    public static class Builder {
        private String name;
        private String description;
        private String category;
        private String label;
        private EntryNode node;
        private Owner parent;
        private boolean enabled = false;
        private boolean hidden = false;
        private boolean readOnly = false;
        /**
         * `visible` is the only flag that starts true, and every other boolean starts false. For
         * example, `new Builder().build()` yields an entry that is visible but invalid, not
         * hidden, not deletable, not archived and not locked, with null product id and null
         * timestamps.
         */
        private boolean visible = true;
        private boolean deletable = false;
        private LocalizedMessage scope;
        private boolean archived = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime deletedAt;
        private String note;
        private boolean locked = false;
        private LocalDateTime lockedAt;
        private Integer sortOrder;
        private Integer level;
        private Boolean flagged;
        private String comment;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder node(EntryNode node) {
            this.node = node;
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

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder readOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder deletable(boolean deletable) {
            this.deletable = deletable;
            return this;
        }

        public Builder scope(LocalizedMessage scope) {
            this.scope = scope;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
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

        public Builder deletedAt(LocalDateTime deletedAt) {
            this.deletedAt = deletedAt;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder lockedAt(LocalDateTime lockedAt) {
            this.lockedAt = lockedAt;
            return this;
        }

        public Builder sortOrder(Integer sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder level(Integer level) {
            this.level = level;
            return this;
        }

        public Builder flagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public ModelEntry build() {
            // Arguments are positional and must follow the field declaration order. Neighbours
            // share types (the leading four Strings, the booleans, the three timestamps), so
            // swapping two of them, such as `createdAt` and `updatedAt`, would still compile but
            // store each value in the wrong field.
            return new ModelEntry(name, description, category, label,
                    node, parent, enabled, hidden, readOnly,
                    visible, deletable, scope, archived, createdAt,
                    updatedAt, deletedAt, note, locked, lockedAt,
                    sortOrder, level, flagged, comment);
        }
    }
}
