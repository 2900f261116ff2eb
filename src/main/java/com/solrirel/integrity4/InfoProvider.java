package com.solrirel.integrity4;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.common.LicenseKind;
import com.solrirel.account.role.Owner;
import lombok.Generated;

public final class InfoProvider implements LicenseStatus {
    private String key;

    private String value;

    private String category;

    private String comment;

    private LicenseKind kind;
    private Owner parent;

    private boolean enabled;

    private boolean active;

    private boolean locked;

    private boolean visible;

    private boolean archived;

    private LocalizedMessage source;

    private boolean deleted;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    private LocalDateTime expiresAt;

    private String language;

    private boolean verified;

    private LocalDateTime reviewedAt;

    private Integer priority;
 
    private Integer version;

    private Boolean approved;

    private String notes;

    @Generated
    public InfoProvider(String key, String value, String category, String comment, LicenseKind kind,
            Owner parent, boolean enabled, boolean active, boolean locked, boolean visible, boolean archived,
            LocalizedMessage source, boolean deleted, LocalDateTime createdAt, LocalDateTime updatedAt,
            LocalDateTime expiresAt, String language, boolean verified, LocalDateTime reviewedAt,
            Integer priority, Integer version, Boolean approved, String notes) {
        this.key = key;
        this.value = value;
        this.category = category;
        this.comment = comment;
        this.kind = kind;
        this.parent = parent;
        this.enabled = enabled;
        this.active = active;
        this.locked = locked;
        this.visible = visible;
        this.archived = archived;
        this.source = source;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.language = language;
        this.verified = verified;
        this.reviewedAt = reviewedAt;
        this.priority = priority;
        this.version = version;
        this.approved = approved;
        this.notes = notes;
    }

    @Override
    @Generated
    public String getProductId() {
        return key;
    }

    @Override
    @Generated
    public String getProductVersion() {
        return value;
    }

    @Override
    @Generated
    public String getCategory() {
        return category;
    }

    @Override
    @Generated
    public String getComment() {
        return comment;
    }

    @Override
    @Generated
    public LicenseKind getKind() {
        return kind;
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
    public boolean isActive() {
        return active;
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
    public boolean isArchived() {
        return archived;
    }

    @Override
    @Generated
    public LocalizedMessage getSource() {
        return source;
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
    public String getLanguage() {
        return language;
    }

    @Override
    @Generated
    public boolean isVerified() {
        return verified;
    }

    @Override
    @Generated
    public LocalDateTime getReviewedAt() {
        return reviewedAt;
    }

    @Override
    @Generated
    public Integer getPriority() {
        return priority;
    }

    @Override
    @Generated
    public Integer getVersion() {
        return version;
    }

    @Override
    @Generated
    public Boolean getApproved() {
        return approved;
    }

    @Generated
    public String getNotes() {
        return notes;
    }

    public static class Builder {
        private String key;
        private String value;
        private String category;
        private String comment;
        private LicenseKind kind;
        private Owner parent;
        private boolean enabled = false;
        private boolean active = false;
        private boolean locked = false;
        private boolean visible = true;
        private boolean archived = false;
        private LocalizedMessage source;
        private boolean deleted = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String language;
        private boolean verified = false;
        private LocalDateTime reviewedAt;
        private Integer priority;
        private Integer version;
        private Boolean approved;
        private String notes;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder kind(LicenseKind kind) {
            this.kind = kind;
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

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder source(LocalizedMessage source) {
            this.source = source;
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

        public Builder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder verified(boolean verified) {
            this.verified = verified;
            return this;
        }

        public Builder reviewedAt(LocalDateTime reviewedAt) {
            this.reviewedAt = reviewedAt;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder version(Integer version) {
            this.version = version;
            return this;
        }

        public Builder approved(Boolean approved) {
            this.approved = approved;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        public InfoProvider build() {
            return new InfoProvider(key, value, category, comment,
                    kind, parent, enabled, active, locked,
                    visible, archived, source, deleted, createdAt,
                    updatedAt, expiresAt, language, verified, reviewedAt,
                    priority, version, approved, notes);
        }
    }
}
