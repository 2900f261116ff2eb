package com.solrirel.license.floating;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.model.role.AccountStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Generated;

public final class TaskRecord implements LicenseStatus {
    private String code;
    private String name;
    private String description;
    private String reference;
    private AccountStatus status;
    private Owner owner;
    private boolean active;
    private boolean verified;
    private boolean locked;
    private boolean visible;
    private boolean enabled;
    private LocalizedMessage category;
    private boolean pinned;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String summary;
    private boolean archived;
    private LocalDateTime deletedAt;
    private Integer priority;
    private Integer rank;
    private Boolean flagged;
    private String remarks;

    @Generated
    public TaskRecord(String code, String name, String description, String reference, AccountStatus status,
            Owner owner, boolean active,
            boolean verified, boolean locked, boolean visible, boolean enabled, LocalizedMessage category,
            boolean pinned,
            LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt, String summary,
            boolean archived, LocalDateTime deletedAt, Integer priority, Integer rank, Boolean flagged, String remarks) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.reference = reference;
        this.status = status;
        this.owner = owner;
        this.active = active;
        this.verified = verified;
        this.locked = locked;
        this.visible = visible;
        this.enabled = enabled;
        this.category = category;
        this.pinned = pinned;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.summary = summary;
        this.archived = archived;
        this.deletedAt = deletedAt;
        this.priority = priority;
        this.rank = rank;
        this.flagged = flagged;
        this.remarks = remarks;
    }

    // Getters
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
    public String getDescription() {
        return description;
    }

    @Override
    @Generated
    public String getReference() {
        return reference;
    }

    @Override
    @Generated
    public AccountStatus getStatus() {
        return status;
    }

    @Override
    @Generated
    public Owner getOwner() {
        return owner;
    }

    @Override
    @Generated
    public boolean isValid() {
        return active;
    }

    @Override
    @Generated
    public boolean isVerified() {
        return verified;
    }

    @Override
    @Generated
    public boolean isLocked() {
        return locked;
    }

    @Override
    @Generated
    public boolean isVisible() {
        return visible;
    }

    @Override
    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    @Generated
    public LocalizedMessage getCategory() {
        return category;
    }

    @Override
    @Generated
    public boolean isPinned() {
        return pinned;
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
    public String getSummary() {
        return summary;
    }

    @Override
    @Generated
    public boolean isArchived() {
        return archived;
    }

    @Override
    @Generated
    public LocalDateTime getDeletedAt() {
        return deletedAt;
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
    public Boolean getFlagged() {
        return flagged;
    }

    @Generated
    public String getRemarks() {
        return remarks;
    }

    /**
     * Builder for {@link TaskRecord}.
     */
    public static class Builder {
        private String code;
        private String name;
        private String description;
        private String reference;
        private AccountStatus status;
        private Owner owner;
        private boolean active = false;
        private boolean verified = false;
        private boolean locked = false;
        private boolean visible = true;
        private boolean enabled = false;
        private LocalizedMessage category;
        private boolean pinned = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String summary;
        private boolean archived = false;
        private LocalDateTime deletedAt;
        private Integer priority;
        private Integer rank;
        private Boolean flagged;
        private String remarks;

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        public Builder setStatus(AccountStatus status) {
            this.status = status;
            return this;
        }

        public Builder setOwner(Owner owner) {
            this.owner = owner;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setVerified(boolean verified) {
            this.verified = verified;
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

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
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

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder setDeletedAt(LocalDateTime deletedAt) {
            this.deletedAt = deletedAt;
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

        public Builder setRemarks(String remarks) {
            this.remarks = remarks;
            return this;
        }

        public TaskRecord build() {
            return new TaskRecord(
                code, name, description, reference, status, owner, active, verified, locked,
                visible, enabled, category, pinned, createdAt, updatedAt, expiresAt, summary,
                archived, deletedAt, priority, rank, flagged, remarks
            );
        }
    }
}
