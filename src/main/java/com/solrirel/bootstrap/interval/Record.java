package com.solrirel.bootstrap.interval;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Kind;
import com.solrirel.account.role.Owner;
import com.solrirel.license4.Messages.LocalizedMessage;
import lombok.Generated;

public final class Record implements LicenseStatus {
    private String primaryId;
    private String secondaryId;
    private String tertiaryId;
    private String label;
    private Kind kind;
    private Owner owner;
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
    private LocalDateTime lastSeenAt;
    private Integer priority;
    private Integer rank;
    private Boolean flagged;
    private String comment;

    @Generated
    public Record(String primaryId, String secondaryId, String tertiaryId, String label,
            Kind kind, Owner owner, boolean enabled,
            boolean visible, boolean locked, boolean active, boolean archived,
            LocalizedMessage status, boolean deleted,
            LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt, String note,
            boolean pinned, LocalDateTime lastSeenAt, Integer priority, Integer rank, Boolean flagged,
            String comment) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.tertiaryId = tertiaryId;
        this.label = label;
        this.kind = kind;
        this.owner = owner;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.active = active;
        this.archived = archived;
        this.status = status;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.pinned = pinned;
        this.lastSeenAt = lastSeenAt;
        this.priority = priority;
        this.rank = rank;
        this.flagged = flagged;
        this.comment = comment;
    }

    @Override
    @Generated
    public String getPrimaryId() {
        return primaryId;
    }

    @Override
    @Generated
    public String getSecondaryId() {
        return secondaryId;
    }

    @Override
    @Generated
    public String getTertiaryId() {
        return tertiaryId;
    }

    @Override
    @Generated
    public String getLabel() {
        return label;
    }

    @Override
    @Generated
    public Kind getKind() {
        return kind;
    }

    @Override
    @Generated
    public Owner getOwner() {
        return owner;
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
    public LocalDateTime getLastSeenAt() {
        return lastSeenAt;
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
    public String getComment() {
        return comment;
    }

    public static class Builder {
        private String primaryId;
        private String secondaryId;
        private String tertiaryId;
        private String label;
        private Kind kind;
        private Owner owner;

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
        private LocalDateTime lastSeenAt;

        private Integer priority;
        private Integer rank;
        private Boolean flagged;

        private String comment;

        public Builder setPrimaryId(String primaryId) {
            this.primaryId = primaryId;
            return this;
        }

        public Builder setSecondaryId(String secondaryId) {
            this.secondaryId = secondaryId;
            return this;
        }

        public Builder setTertiaryId(String tertiaryId) {
            this.tertiaryId = tertiaryId;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setKind(Kind kind) {
            this.kind = kind;
            return this;
        }

        public Builder setOwner(Owner owner) {
            this.owner = owner;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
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

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder setStatus(LocalizedMessage status) {
            this.status = status;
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

        public Builder setLastSeenAt(LocalDateTime lastSeenAt) {
            this.lastSeenAt = lastSeenAt;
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

        public Builder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        public Record build() {
            return new Record(primaryId, secondaryId, tertiaryId, label,
                    kind, owner, enabled, visible, locked,
                    active, archived, status, deleted, createdAt,
                    updatedAt, expiresAt, note, pinned, lastSeenAt,
                    priority, rank, flagged, comment);
        }
    }
}
