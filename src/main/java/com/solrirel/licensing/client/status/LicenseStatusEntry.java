package com.solrirel.licensing.client.status;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.client.Role;
import lombok.Generated;

public final class LicenseStatusEntry implements LicenseStatus {

    private String key;

    private String title;

    private String subtitle;

    private String summary;

    private Role owner;

    private Owner parent;

    private boolean active;

    private boolean visible;

    private boolean locked;

    private boolean enabled;

    private boolean deleted;

    private LocalizedMessage type;

    private boolean pinned;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    private LocalDateTime expiresAt;

    private String comment;

    private boolean archived;

    private LocalDateTime archivedAt;

    private Integer priority;

    private Integer rank;

    private Boolean published;

    private String  remarks;

    @Generated
    public LicenseStatusEntry(String key, String title, String subtitle, String summary, Role owner, Owner parent,
            boolean active, boolean visible, boolean locked, boolean enabled, boolean deleted, LocalizedMessage type,
            boolean pinned, LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt, String comment,
            boolean archived, LocalDateTime archivedAt, Integer priority, Integer rank, Boolean published,
            String remarks) {
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.owner = owner;
        this.parent = parent;
        this.active = active;
        this.visible = visible;
        this.locked = locked;
        this.enabled = enabled;
        this.deleted = deleted;
        this.type = type;
        this.pinned = pinned;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.comment = comment;
        this.archived = archived;
        this.archivedAt = archivedAt;
        this.priority = priority;
        this.rank = rank;
        this.published = published;
        this.remarks = remarks;
    }

    /*
     * ビルダー
     */
    public static class Builder {
        private String key;
        private String title;
        private String subtitle;
        private String summary;
        private Role   owner;
        private Owner  parent;
        private boolean active      = false;
        private boolean visible     = false;
        private boolean locked      = false;
        private boolean enabled     = true;
        private boolean deleted     = false;
        private LocalizedMessage type;
        private boolean pinned      = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String comment;
        private boolean archived      = false;
        private LocalDateTime archivedAt;
        private Integer priority;
        private Integer rank;
        private Boolean published;
        private String  remarks;

        public Builder withKey(String key) { this.key = key; return this; }
        public Builder withTitle(String title) { this.title = title; return this; }
        public Builder withSubtitle(String subtitle) { this.subtitle = subtitle; return this; }
        public Builder withSummary(String summary) { this.summary = summary; return this; }
        public Builder withOwner(Role owner) { this.owner = owner; return this; }
        public Builder withParent(Owner parent) { this.parent = parent; return this; }
        public Builder withActive(boolean active) { this.active = active; return this; }
        public Builder withVisible(boolean visible) { this.visible = visible; return this; }
        public Builder withLocked(boolean locked) { this.locked = locked; return this; }
        public Builder withEnabled(boolean enabled) { this.enabled = enabled; return this; }
        public Builder withDeleted(boolean deleted) { this.deleted = deleted; return this; }
        public Builder withType(LocalizedMessage type) { this.type = type; return this; }
        public Builder withPinned(boolean pinned) { this.pinned = pinned; return this; }
        public Builder withCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; return this; }
        public Builder withUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; return this; }
        public Builder withExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; return this; }
        public Builder withComment(String comment) { this.comment = comment; return this; }
        public Builder withArchived(boolean archived) { this.archived = archived; return this; }
        public Builder withArchivedAt(LocalDateTime archivedAt) { this.archivedAt = archivedAt; return this; }
        public Builder withPriority(Integer priority) { this.priority = priority; return this; }
        public Builder withRank(Integer rank) { this.rank = rank; return this; }
        public Builder withPublished(Boolean published) { this.published = published; return this; }
        public Builder withRemarks(String remarks) { this.remarks = remarks; return this; }

        public LicenseStatusEntry build() {
            return new LicenseStatusEntry(key, title, subtitle, summary, owner, parent, active, visible, locked, enabled, deleted, type, pinned, createdAt, updatedAt, expiresAt, comment, archived, archivedAt, priority, rank, published, remarks);
        }
    }

	@Override
	@Generated
	public String getProductId() {
		return key;
	}

	@Override
	@Generated
	public String getProductVersion() {
		return title;
	}

	@Override
	@Generated
	public String getSubtitle() {
		return subtitle;
	}

	@Override
	@Generated
	public String getSummary() {
		return summary;
	}

	@Override
	@Generated
	public Role getOwner() {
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
		return active;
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
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	@Generated
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	@Generated
	public LocalizedMessage getType() {
		return type;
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
	public String getComment() {
		return comment;
	}

	@Override
	@Generated
	public boolean isArchived() {
		return archived;
	}

	@Override
	@Generated
	public LocalDateTime getArchivedAt() {
		return archivedAt;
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
	public Boolean getPublished() {
		return published;
	}

	@Generated
	public String getRemarks() {
		return remarks;
	}
}
