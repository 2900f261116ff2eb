/*
 * Holds one reservation's data as a value object: Lombok generates a getter for each field and one
 * public constructor that takes every field in declaration order. The nested Builder gathers
 * values through chained setters and gives defaults for the flag fields. Its build method then
 * passes everything to that constructor by position. Nothing checks the input, so nulls reach the
 * built object unchanged.
 */
package com.solrirel.booking.model2;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.model2.Assignee;
import com.solrirel.account.role.Owner;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok adds only getters here, so this class's own API offers no way to change a field after
 * construction. The generated all-args constructor is public, so a direct call skips the Builder's
 * defaults.
 */
@Getter
@AllArgsConstructor
public final class Reservation implements LicenseStatus {

	// === [Khối 1: Thông tin cơ bản] ===
	private String productId;
	private String productVersion;
	private String status;
	private String description;

	// === [Khối 2: Vai trò] ===
	private Assignee owner;
	private Owner contact;

	// === [Khối 3: Cờ logic] ===
	private boolean valid;
	private boolean archived;
	private boolean deleted;
	private boolean enabled;
	private boolean hidden;

	// === [Khối 4: Trạng thái UI/NLS] ===
	private LocalizedMessage statusMessage;
	private boolean active;

	// === [Khối 5: Thời gian] ===
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime expiresAt;

	// === [Khối 6: Ghi chú] ===
	private String notes;

	// === [Khối 7: Khóa] ===
	private boolean locked;

	// === [Khối 8: Khởi tạo] ===
	private LocalDateTime startedAt;

	// === [Khối 9: Ưu tiên/xếp hạng] ===
	private Integer priority;
	private Integer rank;

	/**
	 * Unlike the primitive flags above, checked and the two Integer fields are boxed, so they may
	 * be null and stay null unless set on the Builder.
	 */
	private Boolean checked;
	private String tag;

	// === [Builder Tùy chỉnh] ===
	public static class Builder {
		private String productId;
		private String productVersion;
		private String status;
		private String description;
		private Assignee owner;
		private Owner contact;
		/**
		 * These defaults apply only when building through this class. A Builder that sets nothing
		 * yields enabled true, the other primitive flags false, and every object field null.
		 */
		private boolean valid = false;
		private boolean archived = false;
		private boolean deleted = false;
		private boolean enabled = true;
		private boolean hidden = false;
		private LocalizedMessage statusMessage;
		private boolean active = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;
		private String notes;
		private boolean locked = false;
		private LocalDateTime startedAt;
		private Integer priority;
		private Integer rank;
		private Boolean checked;
		private String tag;

		/**
		 * Each setter overwrites the stored value and returns the same Builder, so calls chain and
		 * the last call for a field wins. The Builder can be reused, and each build takes its
		 * current values.
		 */
		public Builder setProductId(String productId) {
			this.productId = productId;
			return this;
		}

		public Builder setProductVersion(String productVersion) {
			this.productVersion = productVersion;
			return this;
		}

		public Builder setStatus(String status) {
			this.status = status;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setOwner(Assignee owner) {
			this.owner = owner;
			return this;
		}

		public Builder setContact(Owner contact) {
			this.contact = contact;
			return this;
		}

		public Builder setValid(boolean valid) {
			this.valid = valid;
			return this;
		}

		public Builder setArchived(boolean archived) {
			this.archived = archived;
			return this;
		}

		public Builder setDeleted(boolean deleted) {
			this.deleted = deleted;
			return this;
		}

		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder setHidden(boolean hidden) {
			this.hidden = hidden;
			return this;
		}

		public Builder setStatusMessage(LocalizedMessage statusMessage) {
			this.statusMessage = statusMessage;
			return this;
		}

		public Builder setActive(boolean active) {
			this.active = active;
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

		public Builder setNotes(String notes) {
			this.notes = notes;
			return this;
		}

		public Builder setLocked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder setStartedAt(LocalDateTime startedAt) {
			this.startedAt = startedAt;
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

		public Builder setChecked(Boolean checked) {
			this.checked = checked;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Reservation build() {
			// Arguments must follow the field declaration order of the Lombok constructor. Many
			// neighbours share a type, such as valid, archived, deleted, enabled and hidden, so
			// swapping two of them still compiles but assigns the flags to the wrong fields.
			return new Reservation(productId, productVersion, status, description, owner, contact, valid, archived,
					deleted, enabled, hidden, statusMessage, active, createdAt, updatedAt, expiresAt, notes, locked,
					startedAt, priority, rank, checked, tag);
		}
	}
}
