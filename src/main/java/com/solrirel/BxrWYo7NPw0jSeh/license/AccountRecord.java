package com.solrirel.BxrWYo7NPw0jSeh.license;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.account.Account;
import com.solrirel.account.role.Owner;
import lombok.Generated;

public final class AccountRecord implements LicenseStatus {

    private String code;
    private String name;
    private String category;
    private String description;

    private Account owner;
    private Owner parent;

    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean active;
    private boolean archived;

    private LocalizedMessage mode;
    private boolean deleted;

    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;

    private String note;
    private boolean hidden;

    private LocalDateTime retiredAt;

    private Integer priority;
    private Integer rank;

    private Boolean approved;
    private String remark;

    @Generated
    public AccountRecord(String code, String name, String category, String description,
            Account owner, Owner parent,
            boolean enabled, boolean visible, boolean locked, boolean active, boolean archived,
            LocalizedMessage mode, boolean deleted,
            LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt,
            String note, boolean hidden,
            LocalDateTime retiredAt,
            Integer priority, Integer rank,
            Boolean approved, String remark) {
        this.code = code;
        this.name = name;
        this.category = category;
        this.description = description;
        this.owner = owner;
        this.parent = parent;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.active = active;
        this.archived = archived;
        this.mode = mode;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.hidden = hidden;
        this.retiredAt = retiredAt;
        this.priority = priority;
        this.rank = rank;
        this.approved = approved;
        this.remark = remark;
    }

    @Override
    @Generated
    public String getProductId() {
        return code;
    }

    @Override
    @Generated
    public String getProductVersion() {
        return name;
    }

    @Override
    @Generated
    public String getCategory() {
        return category;
    }

    @Override
    @Generated
    public String getDescription() {
        return description;
    }

    @Override
    @Generated
    public Account getOwner() {
        return owner;
    }

    @Override
    @Generated
    public Owner getParent() {
        return parent;
    }

    @Override
    @Generated
    public boolean isValid() {
        return enabled;
    }

    @Override
    @Generated
    public boolean isVisible() {
        return visible;
    }

    @Override
    @Generated
    public boolean isLocked() {
        return locked;
    }

    @Override
    @Generated
    public boolean isActive() {
        return active;
    }

    @Override
    @Generated
    public boolean isArchived() {
        return archived;
    }

    @Override
    @Generated
    public LocalizedMessage getMode() {
        return mode;
    }

    @Override
    @Generated
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    @Generated
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    @Generated
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    @Generated
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    @Generated
    public String getNote() {
        return note;
    }

    @Override
    @Generated
    public boolean isHidden() {
        return hidden;
    }

    @Override
    @Generated
    public LocalDateTime getRetiredAt() {
        return retiredAt;
    }

    @Override
    @Generated
    public Integer getPriority() {
        return priority;
    }

    @Override
    @Generated
    public Integer getRank() {
        return rank;
    }

    @Override
    @Generated
    public Boolean getApproved() {
        return approved;
    }

    @Generated
    public String getRemark() {
        return remark;
    }

    public static class Builder {

        private String code;
        private String name;
        private String category;
        private String description;

        private Account owner;
        private Owner parent;

        private boolean enabled = false;
        private boolean visible = false;
        private boolean locked = false;
        private boolean active = true;
        private boolean archived = false;

        private LocalizedMessage mode;
        private boolean deleted = false;

        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;

        private String note;
        private boolean hidden = false;

        private LocalDateTime retiredAt;

        private Integer priority;
        private Integer rank;

        private Boolean approved;
        private String remark;

        public Builder withCode(String code) {
            this.code = code;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setOwner(Account owner) {
            this.owner = owner;
            return this;
        }

        public Builder setParent(Owner parent) {
            this.parent = parent;
            return this;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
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

        public Builder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder withArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder withMode(LocalizedMessage mode) {
            this.mode = mode;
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

        public Builder withHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder withRetiredAt(LocalDateTime retiredAt) {
            this.retiredAt = retiredAt;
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

        public Builder withApproved(Boolean approved) {
            this.approved = approved;
            return this;
        }

        public Builder withRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public AccountRecord build() {
            return new AccountRecord(
                    code, name, category, description,
                    owner, parent,
                    enabled, visible, locked, active, archived,
                    mode, deleted,
                    createdAt, updatedAt, expiresAt,
                    note, hidden,
                    retiredAt,
                    priority, rank,
                    approved, remark
            );
        }
    }
}
