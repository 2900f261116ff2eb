package com.solrirel.api.report;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Category;
import com.solrirel.account.role.Owner;
import com.solrirel.license4.Messages.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Generated;

@AllArgsConstructor
public final class AppMain implements LicenseStatus {

    private String code;
    private String name;
    private String title;
    private String description;
    private Category category;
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
    private LocalDateTime publishedAt;
    private Integer priority;
    private Integer rank;
    private Boolean approved;
    private String remark;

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
    public String getTitle() {
        return title;
    }

    @Override
    @Generated
    public String getDescription() {
        return description;
    }

    @Override
    @Generated
    public Category getCategory() {
        return category;
    }

    @Override
    @Generated
    public Owner getParent() {
        return parent;
    }

    @Override
    @Generated
    public boolean isEnabled() {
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
    public LocalizedMessage getStatus() {
        return status;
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
    public boolean isPinned() {
        return pinned;
    }

    @Override
    @Generated
    public LocalDateTime getPublishedAt() {
        return publishedAt;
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
        private String title;
        private String description;
        private Category category;
        private Owner parent;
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
        private LocalDateTime publishedAt;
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

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withCategory(Category category) {
            this.category = category;
            return this;
        }

        public Builder withParent(Owner parent) {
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

        public Builder withStatus(LocalizedMessage status) {
            this.status = status;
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

        public Builder withPublishedAt(LocalDateTime publishedAt) {
            this.publishedAt = publishedAt;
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

        public AppMain build() {
            return new AppMain(code, name, title, description,
                    category, parent, enabled, visible, locked,
                    active, archived, status, deleted, createdAt,
                    updatedAt, expiresAt, note, pinned, publishedAt,
                    priority, rank, approved, remark);
        }
    }
}
