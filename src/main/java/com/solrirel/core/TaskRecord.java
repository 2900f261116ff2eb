/*
 * Holds one task's identity, status flags, timestamps and optional metadata, and exposes them
 * through the LicenseStatus getters. Three getters rename their field: getProductId returns name,
 * getProductVersion returns label, and isValid returns active. The rest return their field
 * unchanged, and the class has no mutators. Records are assembled in the nested Builder, which
 * holds defaults for the primitive flags. Its build passes all 23 values by position to the Lombok
 * all-args constructor, which takes them in field declaration order.
 */
package com.solrirel.core;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;

// Task record holding status flags, timestamps and metadata; instances are created through Builder.
@AllArgsConstructor
public final class TaskRecord implements LicenseStatus {
    /**
     * Returned by getProductId, so product lookups through LicenseStatus see this value.
     */
    private String name;
    /**
     * Returned by getProductVersion.
     */
    private String label;
    private String code;
    private String description;
    private Role role;
    private Owner contact;
    /**
     * Backs isValid, which returns this flag alone; expiresAt, deletedAt, locked and archived do
     * not affect it.
     */
    private boolean active;
    private boolean visible;
    private boolean locked;
    private boolean enabled;
    private boolean archived;
    private LocalizedMessage type;
    private boolean published;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime deletedAt;
    private String note;
    private boolean pinned;
    private LocalDateTime expiresAt;
    /**
     * priority, rank and flag are boxed types, so they stay null when the Builder never sets them,
     * unlike the primitive flags, which fall back to false or true.
     */
    private Integer priority;
    private Integer rank;
    private Boolean flag;
    private String remark;



    /**
     * Maps the interface's product id onto the name field; no separate product id is stored.
     */
    @Override
    public String getProductId() {
        return name;
    }

    @Override
    public String getProductVersion() {
        return label;
    }

    /**
     * Getter for code.
     * @return the code
     */
    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public Role getRole() {

        return role;
    }

    @Override
    public Owner getContact() {
        return contact;
    }


    @Override
    public boolean isValid() {
        return active;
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
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public LocalizedMessage getType() {
        return type;
    }

    @Override
    public boolean isPublished() {
        return published;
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
    public boolean isPinned() {
        return pinned;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

    @Override
    public Integer getRank() {
        return rank;
    }

    /**
     * Getter for flag.
     * @return the flag
     */
    @Override
    public Boolean getFlag() {
        return flag;
    }

    /**
     * Getter for remark.
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }


    /**
     * Mutable staging object; every setter writes one field and returns this for chaining.
     * Reference fields that are never set reach the record as null.
     */
    public static class Builder {
        private String name;
        private String label;
        private String code;
        private String description;
        private Role role;
        private Owner contact;
        private boolean active = false;
        private boolean visible = false;
        private boolean locked = false;
        /**
         * This is the only flag that defaults to true, so a record built without any flag setters
         * is enabled but not valid, because active stays false.
         */
        private boolean enabled = true;
        private boolean archived = false;
        private LocalizedMessage type;
        private boolean published = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime deletedAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime expiresAt;
        private Integer priority;
        private Integer rank;
        private Boolean flag;
        private String remark;

        /**
         * Setters store their argument as given, null included, and a repeated call overwrites the
         * earlier value.
         */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setRole(Role role) {
            this.role = role;
            return this;
        }

        public Builder setContact(Owner contact) {
            this.contact = contact;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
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

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder setType(LocalizedMessage type) {
            this.type = type;
            return this;
        }

        public Builder setPublished(boolean published) {
            this.published = published;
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

        public Builder setDeletedAt(LocalDateTime deletedAt) {
            this.deletedAt = deletedAt;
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

        public Builder setExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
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

        public Builder setFlag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public TaskRecord build() {
            // Arguments must stay in the order the fields are declared in TaskRecord, because the
            // generated constructor follows that order. Neighbours of the same type, such as the
            // five booleans from active to archived, would swap silently if reordered. Adding a
            // field means adding it here in the matching position.
            return new TaskRecord(name, label, code, description,
                    role, contact, active, visible, locked, enabled, archived,
                    type, published, createdAt, updatedAt, deletedAt, note, pinned, expiresAt,
                    priority, rank, flag, remark);
        }
    }
}
