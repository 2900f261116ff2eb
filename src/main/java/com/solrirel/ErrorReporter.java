/*
 * Holds a license status as a record of identity strings, ownership links, boolean state flags,
 * timestamps and optional numeric fields, and exposes each value through a Lombok getter.
 * Instances are meant to be assembled through the nested Builder, which collects values with
 * defaults and hands all of them to the generated all-arguments constructor in a single call. The
 * class defines no setters, so a built instance's fields do not change through its own methods.
 */
package com.solrirel;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.AccountRole;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates the all-arguments constructor with parameters in field declaration order, which
 * build() relies on, so reordering or inserting fields here without matching build() would
 * silently swap same-typed values such as the String fields.
 */
@AllArgsConstructor
public final class ErrorReporter implements LicenseStatus {
	@Getter	private String productId;
	@Getter	private String productVersion;
	@Getter	private String label;
	@Getter	private String description;
	@Getter	private AccountRole parent;
	@Getter	private Owner owner;
	@Getter		private boolean valid;
	@Getter	private boolean locked;
	@Getter	private boolean archived;
	@Getter	private boolean enabled;
	@Getter	private boolean deleted;
	@Getter	private LocalizedMessage status;
	@Getter	private boolean pinned;
	@Getter	private LocalDateTime startTime;
	@Getter	private LocalDateTime endTime;
	@Getter	private LocalDateTime createdAt;
	@Getter	private String note;
	@Getter	private boolean recurring;
	@Getter	private LocalDateTime updatedAt;
	/**
	 * These three are boxed so they stay null when never set; code that unboxes them must handle
	 * that case first.
	 */
	@Getter	private Integer priority;
	@Getter	private Integer rank;
	@Getter	private Boolean flag;
	@Getter private String extra;

	// Builder
	public static class Builder {
		private String productId;
		private String productVersion;
		private String label;
		private String description;
		private AccountRole parent;
		private Owner owner;
		/**
		 * Unset builder values default to false for every boolean except enabled, which starts
		 * true; object fields start null.
		 */
		private boolean valid = false;
		private boolean locked = false;
		private boolean archived = false;
		private boolean enabled = true;
		private boolean deleted = false;
		private LocalizedMessage status;
		private boolean pinned = false;
		private LocalDateTime startTime;
		private LocalDateTime endTime;
		private LocalDateTime createdAt;
		private String note;
		private boolean recurring = false;
		private LocalDateTime updatedAt;
		private Integer priority;
		private Integer rank;
		private Boolean flag;
		private String extra;

		/**
		 * setName stores into productId and setCode into productVersion.
		 */
		public Builder setName(String productId) {
			this.productId = productId;
			return this;
		}
		public Builder setCode(String productVersion) {
			this.productVersion = productVersion;
			return this;
		}
		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}
		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}
		public Builder setParent(AccountRole parent) {
			this.parent = parent;
			return this;
		}
		public Builder setOwner(Owner owner) {
			this.owner = owner;
			return this;
		}
		/**
		 * setVisible writes the valid field, which isValid() later returns.
		 */
		public Builder setVisible(boolean valid) {
			this.valid = valid;
			return this;
		}
		public Builder setLocked(boolean locked) {
			this.locked = locked;
			return this;
		}
		public Builder setArchived(boolean archived) {
			this.archived = archived;
			return this;
		}
		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}
		public Builder setDeleted(boolean deleted) {
			this.deleted = deleted;
			return this;
		}
		public Builder setStatus(LocalizedMessage status) {
			this.status = status;
			return this;
		}
		public Builder setPinned(boolean pinned) {
			this.pinned = pinned;
			return this;
		}
		public Builder setStartTime(LocalDateTime startTime) {
			this.startTime = startTime;
			return this;
		}
		public Builder setEndTime(LocalDateTime endTime) {
			this.endTime = endTime;
			return this;
		}
		public Builder setCreatedAt(LocalDateTime createdAt) {
			this.createdAt = createdAt;
			return this;
		}
		public Builder setNote(String note) {
			this.note = note;
			return this;
		}
		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}
		public Builder setUpdatedAt(LocalDateTime updatedAt) {
			this.updatedAt = updatedAt;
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
		public Builder setFlag(Boolean flag) {
			this.flag = flag;
			return this;
		}
		public Builder setExtra(String extra) {
			this.extra = extra;
			return this;
		}
		/**
		 * Every call creates a new ErrorReporter from the builder's current values, so one builder
		 * can produce several instances, and setter calls made after build() do not reach
		 * instances already built.
		 */
		public ErrorReporter build() {
			return new ErrorReporter(
					productId,
					productVersion,
					label,
					description,
					parent,
					owner,
					valid,
					locked,
					archived,
					enabled,
					deleted,
					status,
					pinned,
					startTime,
					endTime,
					createdAt,
					note,
					recurring,
					updatedAt,
					priority,
					rank,
					flag,
					extra
			);
		}
	}
}
