/*
 * Holds a license status record as a flat set of values: text fields, an owner and delegate,
 * boolean flags, timestamps and optional counters. Instances come either from the Lombok-generated
 * constructor, which takes all twenty-three values in field order, or from the nested Builder,
 * whose chained with-methods fill any subset before build passes everything to that constructor.
 */
package com.solrirel.licensing.model;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.model.Principal;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class NetworkException implements LicenseStatus {
	private String code;
	private String title;
	private String note;
	private String label;
	private Principal owner;
	private Owner delegate;
	private boolean active;
	private boolean enabled;
	private boolean locked;
	private boolean visible;
	private boolean archived;
	private LocalizedMessage status;
	private boolean deleted;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime expiresAt;
	private String comment;
	private boolean pinned;
	private LocalDateTime deadline;
	/**
	 * count, limit and flagged use wrapper types, so null can mean not set, unlike the primitive
	 * flags above.
	 */
	private Integer count;
	private Integer limit;
	private Boolean flagged;
	private String remark;

	/**
	 * Each with-method stores one value and returns this Builder so calls chain; a later call for
	 * the same field overwrites the earlier one. Unset fields keep the defaults below, null for
	 * objects.
	 */
	public static class Builder {
		private String code;
		private String title;
		private String note;
		private String label;
		private Principal owner;
		private Owner delegate;
		private boolean active = false;
		private boolean enabled = false;
		private boolean locked = false;
		/**
		 * visible starts true, so a built instance is visible unless withVisible(false) is called,
		 * while the constructor needs it passed explicitly.
		 */
		private boolean visible = true;
		private boolean archived = false;
		private LocalizedMessage status;
		private boolean deleted = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;
		private String comment;
		private boolean pinned = false;
		private LocalDateTime deadline;
		private Integer count;
		private Integer limit;
		private Boolean flagged;
		private String remark;

		public Builder withCode(String code) {
			this.code = code;
			return this;
		}

		public Builder withTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder withNote(String note) {
			this.note = note;
			return this;
		}

		public Builder withLabel(String label) {
			this.label = label;
			return this;
		}

		public Builder withOwner(Principal owner) {
			this.owner = owner;
			return this;
		}

		public Builder withDelegate(Owner delegate) {
			this.delegate = delegate;
			return this;
		}

		public Builder withActive(boolean active) {
			this.active = active;
			return this;
		}

		public Builder withEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder withLocked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder withVisible(boolean visible) {
			this.visible = visible;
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

		public Builder withComment(String comment) {
			this.comment = comment;
			return this;
		}

		public Builder withPinned(boolean pinned) {
			this.pinned = pinned;
			return this;
		}

		public Builder withDeadline(LocalDateTime deadline) {
			this.deadline = deadline;
			return this;
		}

		public Builder withCount(Integer count) {
			this.count = count;
			return this;
		}

		public Builder withLimit(Integer limit) {
			this.limit = limit;
			return this;
		}

		public Builder withFlagged(Boolean flagged) {
			this.flagged = flagged;
			return this;
		}

		public Builder withRemark(String remark) {
			this.remark = remark;
			return this;
		}

		/**
		 * Arguments go by position; neighbours such as the leading Strings, the boolean run and
		 * the timestamps share types, so a swapped pair still compiles but fills the wrong fields.
		 */
		public NetworkException build() {
			return new NetworkException(code, title, note, label,
									owner, delegate, active, enabled, locked,
									visible, archived, status, deleted, createdAt, updatedAt, expiresAt, comment,
									pinned, deadline, count, limit, flagged, remark);
		}
	}

}
