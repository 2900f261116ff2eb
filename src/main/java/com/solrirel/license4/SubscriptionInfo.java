/*
 * Holds one subscription's customer, product, status, date, seat and signature data as a value
 * whose fields are assigned only in the constructor and read through Lombok-generated getters. The
 * nested Builder collects fields one at a time through chainable setters. Its build method hands
 * them all to that constructor and supplies defaults for any field left unset.
 */
package com.solrirel.license4;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.api.model.StatusType;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Getter;

@Getter
public final class SubscriptionInfo implements LicenseStatus {
	// Subscription Information
	private String customerName;
	private String customerEmail;
	private String licenseKey;

	// Product Information
	private String productCode;
	private StatusType statusType;
	private Owner statusDetail;
	private boolean active;
	private boolean trial;
	private boolean expired;
	private boolean autoRenew;
	private boolean offline;
	private LocalizedMessage plan;
	private boolean suspended;

	// Dates
	private LocalDateTime issuedAt;
	private LocalDateTime startsAt;
	private LocalDateTime expiresAt;
	private String notes;

	// Validation
	private boolean verified;
	private LocalDateTime lastCheckedAt;

	// Seat/Concurrent User Management
	private Integer maxSeats;
	private Integer usedSeats;
	private Boolean gracePeriod;

	// Security
	private String signature;

	/**
	 * Takes all 23 values by position, with long runs of adjacent booleans, so an argument placed
	 * in the wrong slot still compiles; build must keep exactly this order.
	 */
	public SubscriptionInfo(
			String customerName,
			String customerEmail,
			String licenseKey,
			String productCode, StatusType statusType, Owner statusDetail, boolean active, boolean trial,
			boolean expired,
			boolean autoRenew, boolean offline, LocalizedMessage plan, boolean suspended, LocalDateTime issuedAt,
			LocalDateTime startsAt, LocalDateTime expiresAt, String notes, boolean verified,
			LocalDateTime lastCheckedAt,
			Integer maxSeats, Integer usedSeats, Boolean gracePeriod, String hostUniqueId) {
		this.customerName = customerName;
		this.customerEmail = customerEmail;
		this.licenseKey = licenseKey;
		this.productCode = productCode;
		this.statusType = statusType;
		this.statusDetail = statusDetail;
		this.active = active;
		this.trial = trial;
		this.expired = expired;
		this.autoRenew = autoRenew;
		this.offline = offline;
		this.plan = plan;
		this.suspended = suspended;
		this.issuedAt = issuedAt;
		this.startsAt = startsAt;
		this.expiresAt = expiresAt;
		this.notes = notes;
		this.verified = verified;
		this.lastCheckedAt = lastCheckedAt;
		this.maxSeats = maxSeats;
		this.usedSeats = usedSeats;
		this.gracePeriod = gracePeriod;
		// The last parameter, named hostUniqueId, is what fills signature; Builder.withSignature
		// supplies it.
		this.signature = hostUniqueId;
	}

	/**
	 * Can be reused: each build call makes a new SubscriptionInfo from the current field values
	 * and shares any referenced objects, and later setter calls do not change instances already
	 * built.
	 */
	public static class Builder {
		private String customerName;
		private String customerEmail;
		private String licenseKey;
		private String productCode;
		private StatusType statusType;
		private Owner statusDetail;

		/**
		 * These defaults apply when a setter is skipped: autoRenew starts true, the other booleans
		 * false, and every object field null.
		 */
		private boolean active = false;
		private boolean trial = false;
		private boolean expired = false;
		private boolean autoRenew = true;
		private boolean offline = false;
		private LocalizedMessage plan;
		private boolean suspended = false;
		private LocalDateTime issuedAt;
		private LocalDateTime startsAt;
		private LocalDateTime expiresAt;
		private String notes;
		private boolean verified = false;
		private LocalDateTime lastCheckedAt;
		private Integer maxSeats;
		private Integer usedSeats;
		private Boolean gracePeriod;
		private String signature;

		public Builder withCustomerName(String customerName) {
			this.customerName = customerName;
			return this;
		}

		public Builder withCustomerEmail(String customerEmail) {
			this.customerEmail = customerEmail;
			return this;
		}

		public Builder withLicenseKey(String licenseKey) {
			this.licenseKey = licenseKey;
			return this;
		}

		public Builder withProductCode(String productCode) {
			this.productCode = productCode;
			return this;
		}

		public Builder withStatusType(StatusType status) {
			this.statusType = status;
			return this;
		}

		public Builder withStatusDetail(Owner status) {
			this.statusDetail = status;
			return this;
		}

		public Builder withActive(boolean active) {
			this.active = active;
			return this;
		}

		public Builder withTrial(boolean trial) {
			this.trial = trial;
			return this;
		}

		public Builder withExpired(boolean expired) {
			this.expired = expired;
			return this;
		}

		public Builder withAutoRenew(boolean autoRenew) {
			this.autoRenew = autoRenew;
			return this;
		}

		public Builder withOffline(boolean offline) {
			this.offline = offline;
			return this;
		}

		public Builder withPlan(LocalizedMessage plan) {
			this.plan = plan;
			return this;
		}

		public Builder withSuspended(boolean suspended) {
			this.suspended = suspended;
			return this;
		}

		public Builder withIssuedAt(LocalDateTime issuedAt) {
			this.issuedAt = issuedAt;
			return this;
		}

		public Builder withStartsAt(LocalDateTime startsAt) {
			this.startsAt = startsAt;
			return this;
		}

		public Builder withExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public Builder withNotes(String notes) {
			this.notes = notes;
			return this;
		}

		public Builder withVerified(boolean verified) {
			this.verified = verified;
			return this;
		}

		public Builder withLastCheckedAt(LocalDateTime lastCheckedAt) {
			this.lastCheckedAt = lastCheckedAt;
			return this;
		}

		public Builder withMaxSeats(Integer maxSeats) {
			this.maxSeats = maxSeats;
			return this;
		}

		public Builder withUsedSeats(Integer usedSeats) {
			this.usedSeats = usedSeats;
			return this;
		}

		public Builder withGracePeriod(Boolean gracePeriod) {
			this.gracePeriod = gracePeriod;
			return this;
		}

		public Builder withSignature(String signature) {
			this.signature = signature;
			return this;
		}

		/**
		 * For example, skipping withAutoRenew yields a subscription whose autoRenew is true, while
		 * skipping withMaxSeats leaves maxSeats null.
		 */
		public SubscriptionInfo build() {
			return new SubscriptionInfo(
					customerName, customerEmail, licenseKey, productCode, statusType, statusDetail, active, trial,
					expired, autoRenew, offline, plan, suspended, issuedAt, startsAt, expiresAt, notes, verified,
					lastCheckedAt, maxSeats, usedSeats, gracePeriod, signature);
		}
	}

}
