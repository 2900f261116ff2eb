/*
 * Holds one account's license state as a LicenseStatus value whose fields are set only at
 * construction and read through Lombok-generated getters. The nested builder collects values with
 * chainable setters, supplies defaults for the flags and passes everything to the all-arguments
 * constructor in build.
 */
package com.solrirel.ibNuZ12CJTZOKgL.timesync;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.account.AccountRole;
import com.solrirel.account.role.Owner;

/**
 * Immutable license record.
 *
 * <p>Instances are created through {@link LicenseRecordBuilder}.</p>
 */
@Getter
@AllArgsConstructor
public final class LicenseRecord implements LicenseStatus {
	private String accountId;

	private String accountName;

	private String email;

	private String phone;

	/**
	 * This is the account's role. It is null when the builder never set it.
	 */
	private AccountRole kind;

	private Owner parent;

	/**
	 * Defaults to false through the builder, so a record is inactive unless setActive(true) is
	 * called.
	 */
	private boolean active;

	private boolean verified;

	private boolean locked;

	private boolean enabled;

	private boolean trial;

	private LocalizedMessage owner;

	private boolean archived;

	private LocalDateTime createdAt;

	private LocalDateTime updatedAt;

	private LocalDateTime expiresAt;

	private String note;

	/**
	 * A primitive flag that defaults to false. In contrast, autoRenew below is a nullable Boolean
	 * and can be absent.
	 */
	private boolean renewable;

	private LocalDateTime lastSeenAt;

	/**
	 * Stays null unless setMaxUsers is called, so a caller that unboxes it must check for null
	 * first.
	 */
	private Integer maxUsers;

	/**
	 * Nullable in the same way as maxUsers. Nothing in this class keeps it at or below maxUsers.
	 */
	private Integer usedSeats;

	private Boolean autoRenew;

	private String tag;

	/**
	 * Each setter overwrites the previous value and returns the same builder. Each call to build
	 * creates a separate record from the current values, and reference fields that were never set
	 * stay null.
	 */
	public static class LicenseRecordBuilder {
		private String accountId;
		private String accountName;
		private String email;
		private String phone;
		private AccountRole kind;
		private Owner parent;
		private boolean active = false;
		private boolean verified = false;
		private boolean locked = false;
		/**
		 * This is the only flag that starts true, so a built record counts as enabled unless
		 * setEnabled(false) is called.
		 */
		private boolean enabled = true;
		private boolean trial = false;
		private LocalizedMessage owner;
		private boolean archived = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;
		private String note;
		private boolean renewable = false;
		private LocalDateTime lastSeenAt;
		private Integer maxUsers;
		private Integer usedSeats;
		private Boolean autoRenew;
		private String tag;

		public LicenseRecordBuilder setAccountId(String productId) {
			this.accountId = productId;
			return this;
		}

		public LicenseRecordBuilder setAccountName(String productVersion) {
			this.accountName = productVersion;
			return this;
		}

		public LicenseRecordBuilder setEmail(String email) {
			this.email = email;
			return this;
		}

		public LicenseRecordBuilder setPhone(String phone) {
			this.phone = phone;
			return this;
		}

		public LicenseRecordBuilder setKind(AccountRole type) {
			this.kind = type;
			return this;
		}

		public LicenseRecordBuilder setParent(Owner parent) {
			this.parent = parent;
			return this;
		}

		public LicenseRecordBuilder setActive(boolean valid) {
			this.active = valid;
			return this;
		}

		public LicenseRecordBuilder setVerified(boolean verified) {
			this.verified = verified;
			return this;
		}

		public LicenseRecordBuilder setLocked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public LicenseRecordBuilder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public LicenseRecordBuilder setTrial(boolean trial) {
			this.trial = trial;
			return this;
		}

		public LicenseRecordBuilder setOwner(LocalizedMessage owner) {
			this.owner = owner;
			return this;
		}

		public LicenseRecordBuilder setArchived(boolean archived) {
			this.archived = archived;
			return this;
		}

		public LicenseRecordBuilder setCreatedAt(LocalDateTime createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public LicenseRecordBuilder setUpdatedAt(LocalDateTime updatedAt) {
			this.updatedAt = updatedAt;
			return this;
		}

		public LicenseRecordBuilder setExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public LicenseRecordBuilder setNote(String notes) {
			this.note = notes;
			return this;
		}

		public LicenseRecordBuilder setRenewable(boolean renewable) {
			this.renewable = renewable;
			return this;
		}

		public LicenseRecordBuilder setLastSeenAt(LocalDateTime lastSeenAt) {
			this.lastSeenAt = lastSeenAt;
			return this;
		}

		public LicenseRecordBuilder setMaxUsers(Integer maxUsers) {
			this.maxUsers = maxUsers;
			return this;
		}

		public LicenseRecordBuilder setUsedSeats(Integer usedSeats) {
			this.usedSeats = usedSeats;
			return this;
		}

		public LicenseRecordBuilder setAutoRenew(Boolean autoRenew) {
			this.autoRenew = autoRenew;
			return this;
		}

		/**
		 * Sets the tag of the built record.
		 *
		 * @param tag tag value to assign to the built {@link LicenseRecord}
		 * @return this builder for fluent chaining
		 */
		public LicenseRecordBuilder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public LicenseRecord build() {
			// The arguments follow field declaration order, which is the parameter order of the
			// Lombok all-arguments constructor. If fields were reordered, values of the same type,
			// such as the String or boolean fields, would be swapped silently without a compile
			// error.
			return new LicenseRecord(accountId, accountName, email, phone, kind, parent, active, verified, locked, enabled, trial, owner, archived, createdAt,
					updatedAt, expiresAt, note, renewable, lastSeenAt, maxUsers, usedSeats, autoRenew, tag);
		}
	}
}
