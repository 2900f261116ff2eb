package com.solrirel.license.floating4;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.license.Role;
import com.solrirel.account.license.TaskCategory;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Generated;

public final class LicenseStatusInfo implements LicenseStatus {

	private String key;
	private String title;
	private String summary;
	private String detail;
	private TaskCategory category;
	private Role parent;
	private boolean enabled;
	private boolean visible;
	private boolean locked;
	private boolean deletable;
	private boolean archived;
	private LocalizedMessage status;
	private boolean pinned;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime expiresAt;
	private String owner;
	private boolean notified;
	private LocalDateTime dueAt;
	private Integer priority;
	private Integer rank;
	private Boolean flagged;
	private String note;

	@Generated
	public LicenseStatusInfo(String key, String title, String summary, String detail, TaskCategory category,
			Role parent, boolean enabled, boolean visible, boolean locked, boolean deletable, boolean archived,
			LocalizedMessage status, boolean pinned, LocalDateTime createdAt, LocalDateTime updatedAt,
			LocalDateTime expiresAt, String owner, boolean notified, LocalDateTime dueAt, Integer priority,
			Integer rank, Boolean flagged, String note) {
		this.key = key;
		this.title = title;
		this.summary = summary;
		this.detail = detail;
		this.category = category;
		this.parent = parent;
		this.enabled = enabled;
		this.visible = visible;
		this.locked = locked;
		this.deletable = deletable;
		this.archived = archived;
		this.status = status;
		this.pinned = pinned;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.expiresAt = expiresAt;
		this.owner = owner;
		this.notified = notified;
		this.dueAt = dueAt;
		this.priority = priority;
		this.rank = rank;
		this.flagged = flagged;
		this.note = note;
	}

	// -------------------
	// GETTERS ONLY
	// -------------------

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
	public String getSummary() {
		return summary;
	}

	@Override
	@Generated
	public String getDetail() {
		return detail;
	}

	@Override
	@Generated
	public TaskCategory getCategory() {
		return category;
	}

	@Override
	@Generated
	public Role getParent() {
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
	public boolean isDeletable() {
		return deletable;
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
	public String getOwner() {
		return owner;
	}

	@Override
	@Generated
	public boolean isNotified() {
		return notified;
	}

	@Override
	@Generated
	public LocalDateTime getDueAt() {
		return dueAt;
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
	public String getNote() {
		return note;
	}

	// -------------------
	// BUILDER ONLY (NO SETTERS)
	// -------------------

	public static class TaskBuilder {

		public TaskBuilder(){
			this.enabled = false;
			this.visible = false;
			this.locked = false;
			this.deletable = true;
			this.archived = false;
			this.pinned = false;
			this.notified = false;
		}

		private String key;

		private String title;

		private String summary;

		private String detail;

		private TaskCategory category;

		private Role parent;

		private boolean enabled;

		private boolean visible;

		private boolean locked;

		private boolean deletable;

		private boolean archived;

		private LocalizedMessage status;

		private boolean pinned;

		private LocalDateTime createdAt;

		private LocalDateTime updatedAt;

		private LocalDateTime expiresAt;

		private String owner;

		private boolean notified;

		private LocalDateTime dueAt;

		private Integer priority;

		private Integer rank;

		private Boolean flagged;

		private String note;

		public TaskBuilder withKey(String key) {
			this.key = key;
			return this;
		}

		public TaskBuilder withTitle(String title) {
			this.title = title;
			return this;
		}

		public TaskBuilder withSummary(String summary) {
			this.summary = summary;
			return this;
		}

		public TaskBuilder withDetail(String detail) {
			this.detail = detail;
			return this;
		}

		public TaskBuilder withCategory(TaskCategory category) {
			this.category = category;
			return this;
		}

		public TaskBuilder withParent(Role parent) {
			this.parent = parent;
			return this;
		}

		public TaskBuilder withEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public TaskBuilder withVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		public TaskBuilder withLocked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public TaskBuilder withDeletable(boolean deletable) {
			this.deletable = deletable;
			return this;
		}

		public TaskBuilder withArchived(boolean archived) {
			this.archived = archived;
			return this;
		}

		public TaskBuilder withStatus(LocalizedMessage status) {
			this.status = status;
			return this;
		}

		public TaskBuilder withPinned(boolean pinned) {
			this.pinned = pinned;
			return this;
		}

		public TaskBuilder withCreatedAt(LocalDateTime createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public TaskBuilder withUpdatedAt(LocalDateTime updatedAt) {
			this.updatedAt = updatedAt;
			return this;
		}

		public TaskBuilder withExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public TaskBuilder withOwner(String owner) {
			this.owner = owner;
			return this;
		}

		public TaskBuilder withNotified(boolean notified) {
			this.notified = notified;
			return this;
		}

		public TaskBuilder withDueAt(LocalDateTime dueAt) {
			this.dueAt = dueAt;
			return this;
		}

		public TaskBuilder withPriority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public TaskBuilder withRank(Integer rank) {
			this.rank = rank;
			return this;
		}

		public TaskBuilder withFlagged(Boolean flagged) {
			this.flagged = flagged;
			return this;
		}

		public TaskBuilder withNote(String note) {
			this.note = note;
			return this;
		}

		public LicenseStatusInfo build() {
			return new LicenseStatusInfo(
					key,
					title,
					summary,
					detail,
					category,
					parent,
					enabled,
					visible,
					locked,
					deletable,
					archived,
					status,
					pinned,
					createdAt,
					updatedAt,
					expiresAt,
					owner,
					notified,
					dueAt,
					priority,
					rank,
					flagged,
					note
			);
		}
	}
}
