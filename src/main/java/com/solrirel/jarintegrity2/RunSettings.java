package com.solrirel.jarintegrity2;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing.model.Policy;

import lombok.Generated;
import lombok.Getter;

public final class RunSettings implements LicenseStatus {
	@Getter
	private String productId;
	@Getter
	private String productVersion;
	@Getter
	private String category;
	@Getter
	private String tag;
	@Getter
	private Policy policy;
	@Getter
	private Owner fallback;
	@Override
	public boolean isValid() {
		return enabled;
	}
	private boolean enabled;
	@Getter
	private boolean verbose;
	@Override
	public boolean isLocked() {
		return locked;
	}
	private boolean locked;
	@Getter
	private boolean active;
	@Getter
	private boolean hidden;
	@Getter
	private LocalizedMessage parent;
	@Getter
	private boolean readOnly;
	@Getter
	private LocalDateTime createdAt;
	@Getter
	private LocalDateTime updatedAt;
	@Getter
	private LocalDateTime expiresAt;
	@Getter
	private String note;
	@Getter
	private boolean deleted;
	@Getter
	private LocalDateTime lastUsedAt;
	@Getter
	private Integer priority;
	@Getter
	private Integer rank;
	@Getter
	private Boolean flagged;
	@Getter
	private String comment;

	public static class Builder {
		private String productId;
		private String productVersion;
		private String category;
		private String tag;
		private Policy policy;
		private Owner fallback;
		private boolean enabled = false;
		private boolean verbose = false;
		private boolean locked = false;
		private boolean active = true;
		private boolean hidden = false;
		private LocalizedMessage parent;
		private boolean readOnly = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;
		private String note;
		private boolean deleted = false;
		private LocalDateTime lastUsedAt;
		private Integer priority;
		private Integer rank;
		private Boolean flagged;
		private String comment;

		public Builder withProductId(String productId) {
			this.productId = productId; return this;
		}
		public Builder withProductVersion(String productVersion) {
			this.productVersion = productVersion; return this;
		}
		public Builder withCategory(String category) {
			this.category = category; return this;
		}
		public Builder withTag(String tag) {
			this.tag = tag; return this;
		}
		public Builder withPolicy(Policy policy) {
			this.policy = policy; return this;
		}
		public Builder withFallback(Owner fallback) {
			this.fallback = fallback; return this;
		}
		public Builder withEnabled(boolean enabled) {
			this.enabled = enabled; return this;
		}
		public Builder withVerbose(boolean verbose) {
			this.verbose = verbose; return this;
		}
		public Builder withLocked(boolean locked) {
			this.locked = locked; return this;
		}
		public Builder withActive(boolean active) {
			this.active = active; return this;
		}
		public Builder withHidden(boolean hidden) {
			this.hidden = hidden; return this;
		}
		public Builder withParent(LocalizedMessage parent) {
			this.parent = parent; return this;
		}
		public Builder withReadOnly(boolean readOnly) {
			this.readOnly = readOnly; return this;
		}
		public Builder withCreatedAt(LocalDateTime createdAt) {
			this.createdAt = createdAt; return this;
		}
		public Builder withUpdatedAt(LocalDateTime updatedAt) {
			this.updatedAt = updatedAt; return this;
		}
		public Builder withExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt; return this;
		}
		public Builder withNote(String note) {
			this.note = note; return this;
		}
		public Builder withDeleted(boolean deleted) {
			this.deleted = deleted; return this;
		}
		public Builder withLastUsedAt(LocalDateTime lastUsedAt) {
			this.lastUsedAt = lastUsedAt; return this;
		}
		public Builder withPriority(Integer priority) {
			this.priority = priority; return this;
		}
		public Builder withRank(Integer rank) {
			this.rank = rank; return this;
		}
		public Builder withFlagged(Boolean flagged) {
			this.flagged = flagged; return this;
		}
		public Builder withComment(String comment) {
			this.comment = comment; return this;
		}
		public RunSettings build() {
			return new RunSettings(
					productId, productVersion, category, tag,
					policy, fallback, enabled, verbose, locked,
					active, hidden, parent, readOnly, createdAt,
					updatedAt, expiresAt, note, deleted, lastUsedAt,
					priority, rank, flagged, comment);
		}
	}
	@Generated
    public RunSettings(String productId, String productVersion, String category, String tag,
        Policy policy,
        Owner fallback, boolean enabled,
        boolean verbose, boolean locked, boolean active, boolean hidden,
        LocalizedMessage parent, boolean readOnly,
        LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt, String note,
        boolean deleted, LocalDateTime lastUsedAt, Integer priority, Integer rank, Boolean flagged,
        String comment) {
        this.productId = productId;
        this.productVersion = productVersion;
        this.category = category;
        this.tag = tag;
        this.policy = policy;
        this.fallback = fallback;
        this.enabled = enabled;
        this.verbose = verbose;
        this.locked = locked;
        this.active = active;
        this.hidden = hidden;
        this.parent = parent;
        this.readOnly = readOnly;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.deleted = deleted;
        this.lastUsedAt = lastUsedAt;
        this.priority = priority;
        this.rank = rank;
        this.flagged = flagged;
        this.comment = comment;
    }

}
