package com.solrirel.algorithm.bootstrapping;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.account.role.Role;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Generated;

public final class Subscription implements LicenseStatus {
	private String name;
	private String description;
	private String author;
	private String url;
	private Role owner;
	private Owner group;
	private boolean enabled;
	private boolean visible;
	private boolean locked;
	private boolean active;
	private boolean featured;
	private LocalizedMessage status;
	private boolean archived;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime publishedAt;
	private String summary;
	private boolean pinned;
	private LocalDateTime expiresAt;
	private Integer rank;
	private Integer count;
	private Boolean flagged;
	private String note;

	@Generated
	public Subscription(String name, String description, String author, String url, Role owner, Owner group,
			boolean enabled, boolean visible, boolean locked, boolean active, boolean featured, LocalizedMessage status,
			boolean archived, LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime publishedAt,
			String summary, boolean pinned, LocalDateTime expiresAt, Integer rank, Integer count, Boolean flagged,
			String note) {
		this.name = name;
		this.description = description;
		this.author = author;
		this.url = url;
		this.owner = owner;
		this.group = group;
		this.enabled = enabled;
		this.visible = visible;
		this.locked = locked;
		this.active = active;
		this.featured = featured;
		this.status = status;
		this.archived = archived;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.publishedAt = publishedAt;
		this.summary = summary;
		this.pinned = pinned;
		this.expiresAt = expiresAt;
		this.rank = rank;
		this.count = count;
		this.flagged = flagged;
		this.note = note;
	}

	@Override
	@Generated
	public String getName() {
		return name;
	}

	@Override
	@Generated
	public String getDescription() {
		return description;
	}

	@Override
	@Generated
	public String getAuthor() {
		return author;
	}

	@Override
	@Generated
	public String getUrl() {
		return url;
	}

	@Override
	@Generated
	public Role getOwner() {
		return owner;
	}

	@Override
	@Generated
	public Owner getGroup() {
		return group;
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
	public boolean isFeatured() {
		return featured;
	}

	@Override
	@Generated
	public LocalizedMessage getStatus() {
		return status;
	}

	@Override
	@Generated
	public boolean isArchived() {
		return archived;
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
	public LocalDateTime getPublishedAt() {
		return publishedAt;
	}

	@Override
	@Generated
	public String getSummary() {
		return summary;
	}

	@Override
	@Generated
	public boolean isPinned() {
		return pinned;
	}

	@Override
	@Generated
	public LocalDateTime getExpiresAt() {
		return expiresAt;
	}

	@Override
	@Generated
	public Integer getRank() {
		return rank;
	}

	@Override
	@Generated
	public Integer getCount() {
		return count;
	}

	@Override
	@Generated
	public Boolean getFlagged() {
		return flagged;
	}

	@Generated
	public String getNote() {
		return note;
	}

	public static class Builder {
		private String name;
		private String description;
		private String author;
		private String url;
		private Role owner;
		private Owner group;
		private boolean enabled = false;
		private boolean visible = false;
		private boolean locked = false;
		private boolean active = true;
		private boolean featured = false;
		private LocalizedMessage status;
		private boolean archived = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime publishedAt;
		private String summary;
		private boolean pinned = false;
		private LocalDateTime expiresAt;
		private Integer rank;
		private Integer count;
		private Boolean flagged;
		private String note;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setAuthor(String author) {
			this.author = author;
			return this;
		}

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		public Builder setOwner(Role owner) {
			this.owner = owner;
			return this;
		}

		public Builder setGroup(Owner group) {
			this.group = group;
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

		public Builder setFeatured(boolean featured) {
			this.featured = featured;
			return this;
		}

		public Builder setStatus(LocalizedMessage status) {
			this.status = status;
			return this;
		}

		public Builder setArchived(boolean archived) {
			this.archived = archived;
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

		public Builder setPublishedAt(LocalDateTime publishedAt) {
			this.publishedAt = publishedAt;
			return this;
		}

		public Builder setSummary(String summary) {
			this.summary = summary;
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

		public Builder setRank(Integer rank) {
			this.rank = rank;
			return this;
		}

		public Builder setCount(Integer count) {
			this.count = count;
			return this;
		}

		public Builder setFlagged(Boolean flagged) {
			this.flagged = flagged;
			return this;
		}

		public Builder setNote(String note) {
			this.note = note;
			return this;
		}

		public Subscription build() {
			return new Subscription(name, description, author, url, owner, group, enabled, visible, locked, active,
					featured, status, archived, createdAt, updatedAt, publishedAt, summary, pinned, expiresAt, rank,
					count, flagged, note);
		}
	}

}
