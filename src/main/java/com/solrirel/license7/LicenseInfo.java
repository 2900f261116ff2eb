/*
 * Holds one license's status as plain fields and exposes them through the LicenseStatus getters,
 * each of which returns a single field unchanged. Instances are assembled with the nested Builder,
 * which collects values through chained setters and passes them all to the Lombok-generated
 * all-arguments constructor in build(). No setters are declared here, so a built instance is not
 * changed afterwards through this class.
 */
package com.solrirel.license7;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.core.license.Plan;

/** Read model of a license status, built through {@link Builder}. */
@lombok.AllArgsConstructor
public final class LicenseInfo implements LicenseStatus {
	/**
	 * Lombok generates the constructor with its parameters in field declaration order, and build()
	 * depends on that order. Reordering or inserting fields shifts the arguments, and same-typed
	 * neighbours such as the String fields would be swapped without a compile error.
	 */
	private String licenseKey;
	private String customerName;

	private String productCode;

	private String version;

	private Plan plan;

	private Owner parent;

	private boolean active;
	private boolean trial;
	private boolean expired;
	private boolean offline;

	private boolean locked;

	private LocalizedMessage parentLicense;

	private boolean renewable;

	private LocalDateTime issuedAt;

	private LocalDateTime expiresAt;

	private LocalDateTime lastCheckedAt;

	private String note;

	private boolean verified;

	private LocalDateTime graceUntil;

	/**
	 * The seat counts and autoRenew are boxed, so null can stand for an unset value, unlike the
	 * primitive flags, which always hold true or false.
	 */
	private Integer maxSeats;

	private Integer seatsUsed;

	private Boolean autoRenew;

	/**
	 * Lombok adds getSignature() here, and it is the only accessor not written out by hand below.
	 */
	@lombok.Getter
	private String signature;

	/**
	 * getProductId returns the licenseKey field and getProductVersion returns customerName, so
	 * callers get those values under these names.
	 */
	@Override public String getProductId() { return licenseKey; }
	@Override public String getProductVersion() { return this.customerName; }
	@Override public String getProductCode() { return this.productCode; }
	@Override public String getVersion() { return this.version; }
	@Override public Plan getPlan() { return this.plan; }
	@Override public Owner getParent() { return this.parent; }
	/**
	 * isValid reports only the active flag; trial, expired, locked and the date fields are not
	 * consulted.
	 */
	@Override public boolean isValid() { return this.active; }
	@Override public boolean isTrial() { return this.trial; }
	@Override public boolean isExpired() { return this.expired; }
	@Override public boolean isOffline() { return this.offline; }
	@Override public boolean isLocked() { return this.locked; }
	@Override public LocalizedMessage getParentLicense() { return this.parentLicense; }
	@Override public boolean isRenewable() { return this.renewable; }
	@Override public LocalDateTime getIssuedAt() { return this.issuedAt; }
	@Override public LocalDateTime getExpiresAt() { return this.expiresAt; }
	@Override public LocalDateTime getLastCheckedAt() { return this.lastCheckedAt; }
	@Override public String getNote() { return this.note; }
	@Override public boolean isVerified() { return this.verified; }
	@Override public LocalDateTime getGraceUntil() { return this.graceUntil; }
	@Override public Integer getMaxSeats() { return this.maxSeats; }
	@Override public Integer getSeatsUsed() { return this.seatsUsed; }
	@Override public Boolean getAutoRenew() { return this.autoRenew; }

	/**
	 * Each setter overwrites its field and returns this so calls can be chained, and calling one
	 * twice keeps the last value. Fields never set stay null or keep the defaults below.
	 */
	public static class Builder {
		private String licenseKey;
		private String customerName;
		private String productCode;
		private String version;
		private Plan plan;
		private Owner parent;
		private boolean active = false;
		private boolean trial = false;
		private boolean expired = false;
		/**
		 * Every flag defaults to false except offline, which starts true, so a license built
		 * without offline(false) reports isOffline() as true.
		 */
		private boolean offline = true;
		private boolean locked = false;
		private LocalizedMessage parentLicense;
		private boolean renewable = false;
		private LocalDateTime issuedAt;
		private LocalDateTime expiresAt;
		private LocalDateTime lastCheckedAt;
		private String note;
		private boolean verified = false;
		private LocalDateTime graceUntil;
		private Integer maxSeats;
		private Integer seatsUsed;
		private Boolean autoRenew;
		private String signature;

		public Builder licenseKey(String licenseKey) {
			this.licenseKey = licenseKey;
			return this;
		}

		public Builder customerName(String customerName) {
			this.customerName = customerName;
			return this;
		}

		public Builder productCode(String productCode) {
			this.productCode = productCode;
			return this;
		}

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		public Builder plan(Plan plan) {
			this.plan = plan;
			return this;
		}

		public Builder parent(Owner parent) {
			this.parent = parent;
			return this;
		}

		public Builder active(boolean active) {
			this.active = active;
			return this;
		}

		public Builder trial(boolean trial) {
			this.trial = trial;
			return this;
		}

		public Builder expired(boolean expired) {
			this.expired = expired;
			return this;
		}

		public Builder offline(boolean offline) {
			this.offline = offline;
			return this;
		}

		public Builder locked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder parentLicense(LocalizedMessage parentLicense) {
			this.parentLicense = parentLicense;
			return this;
		}

		public Builder renewable(boolean renewable) {
			this.renewable = renewable;
			return this;
		}

		public Builder issuedAt(LocalDateTime issuedAt) {
			this.issuedAt = issuedAt;
			return this;
		}

		public Builder expiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public Builder lastCheckedAt(LocalDateTime lastCheckedAt) {
			this.lastCheckedAt = lastCheckedAt;
			return this;
		}

		public Builder note(String note) {
			this.note = note;
			return this;
		}

		public Builder verified(boolean verified) {
			this.verified = verified;
			return this;
		}

		public Builder graceUntil(LocalDateTime graceUntil) {
			this.graceUntil = graceUntil;
			return this;
		}

		public Builder maxSeats(Integer maxSeats) {
			this.maxSeats = maxSeats;
			return this;
		}

		public Builder seatsUsed(Integer seatsUsed) {
			this.seatsUsed = seatsUsed;
			return this;
		}

		public Builder autoRenew(Boolean autoRenew) {
			this.autoRenew = autoRenew;
			return this;
		}

		public Builder signature(String signature) {
			this.signature = signature;
			return this;
		}

		/**
		 * Each call creates a new LicenseInfo from the current values, so one builder can produce
		 * several instances. No value is checked, so null keys, dates or seat counts pass through
		 * unchanged.
		 */
		public LicenseInfo build() {
			return new LicenseInfo(licenseKey, customerName, productCode, version,
					plan, parent, active, trial, expired,
					offline, locked, parentLicense, renewable, issuedAt,
					expiresAt, lastCheckedAt, note, verified, graceUntil,
					maxSeats, seatsUsed, autoRenew, signature);
		}
	}
}
