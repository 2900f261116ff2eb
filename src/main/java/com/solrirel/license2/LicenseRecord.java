package com.solrirel.license2;

import java.time.LocalDateTime;

import lombok.Generated;
import lombok.Getter;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.LicenseType;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

public final class LicenseRecord implements LicenseStatus {

	@Getter(onMethod_ = { @Override })
	private String productId;
	@Getter(onMethod_ = { @Override })
	private String productVersion;
	@Getter(onMethod_ = { @Override })
	private String customerEmail;
	@Getter(onMethod_ = { @Override })
	private String companyName;

	@Getter(onMethod_ = { @Override })
	private LicenseType licenseType;
	@Getter(onMethod_ = { @Override })
	private Owner tier;

	@Getter(onMethod_ = { @Override })
	private boolean valid;
	@Getter(onMethod_ = { @Override })
	private boolean offline;
	@Getter(onMethod_ = { @Override })
	private boolean perpetual;
	@Getter(onMethod_ = { @Override })
	private boolean active;
	@Getter(onMethod_ = { @Override })
	private boolean suspended;
	@Getter(onMethod_ = { @Override })
	private LocalizedMessage parent;
	@Getter(onMethod_ = { @Override })
	private boolean revoked;

	@Getter(onMethod_ = { @Override })
	private LocalDateTime issuedAt;
	@Getter(onMethod_ = { @Override })
	private LocalDateTime expiresAt;
	@Getter(onMethod_ = { @Override })
	private LocalDateTime renewedAt;

	@Getter(onMethod_ = { @Override })
	private String notes;
	@Getter(onMethod_ = { @Override })
	private boolean autoRenew;
	@Getter(onMethod_ = { @Override })
	private LocalDateTime lastCheckedAt;

	@Getter(onMethod_ = { @Override })
	private Integer seats;
	@Getter(onMethod_ = { @Override })
	private Integer maxDevices;
	@Getter(onMethod_ = { @Override })
	private Boolean verified;
	@Getter
	private String signature;

	@Generated
	public LicenseRecord(String productId, String productVersion, String customerEmail, String companyName,
			LicenseType licenseType, Owner tier, boolean valid, boolean offline, boolean perpetual, boolean active,
			boolean suspended, LocalizedMessage parent, boolean revoked, LocalDateTime issuedAt,
			LocalDateTime expiresAt, LocalDateTime renewedAt, String notes, boolean autoRenew,
			LocalDateTime lastCheckedAt, Integer seats, Integer maxDevices, Boolean verified, String signature) {
		this.productId = productId;
		this.productVersion = productVersion;
		this.customerEmail = customerEmail;
		this.companyName = companyName;
		this.licenseType = licenseType;
		this.tier = tier;
		this.valid = valid;
		this.offline = offline;
		this.perpetual = perpetual;
		this.active = active;
		this.suspended = suspended;
		this.parent = parent;
		this.revoked = revoked;
		this.issuedAt = issuedAt;
		this.expiresAt = expiresAt;
		this.renewedAt = renewedAt;
		this.notes = notes;
		this.autoRenew = autoRenew;
		this.lastCheckedAt = lastCheckedAt;
		this.seats = seats;
		this.maxDevices = maxDevices;
		this.verified = verified;
		this.signature = signature;
	}

	public static class Builder {
		private String productId;
		private String productVersion;
		private String customerEmail;
		private String companyName;

		private LicenseType licenseType;
		private Owner tier;

		private boolean valid = false;
		private boolean offline = false;
		private boolean perpetual = false;
		private boolean active = true;
		private boolean suspended = false;
		private LocalizedMessage parent;
		private boolean revoked = false;

		private LocalDateTime issuedAt;
		private LocalDateTime expiresAt;
		private LocalDateTime renewedAt;

		private String notes;
		private boolean autoRenew = false;
		private LocalDateTime lastCheckedAt;

		private Integer seats;
		private Integer maxDevices;
		private Boolean verified;
		private String signature;

		public Builder withProductId(String productId) {
			this.productId = productId;
			return this;
		}

		public Builder withProductVersion(String productVersion) {
			this.productVersion = productVersion;
			return this;
		}

		public Builder withCustomerEmail(String customerEmail) {
			this.customerEmail = customerEmail;
			return this;
		}

		public Builder withCompanyName(String companyName) {
			this.companyName = companyName;
			return this;
		}

		public Builder withLicenseType(LicenseType licenseType) {
			this.licenseType = licenseType;
			return this;
		}

		public Builder withTier(Owner tier) {
			this.tier = tier;
			return this;
		}

		public Builder withValid(boolean valid) {
			this.valid = valid;
			return this;
		}

		public Builder withOffline(boolean offline) {
			this.offline = offline;
			return this;
		}

		public Builder withPerpetual(boolean perpetual) {
			this.perpetual = perpetual;
			return this;
		}

		public Builder withActive(boolean active) {
			this.active = active;
			return this;
		}

		public Builder withSuspended(boolean suspended) {
			this.suspended = suspended;
			return this;
		}

		public Builder withParent(LocalizedMessage parent) {
			this.parent = parent;
			return this;
		}

		public Builder withRevoked(boolean revoked) {
			this.revoked = revoked;
			return this;
		}

		public Builder withIssuedAt(LocalDateTime issuedAt) {
			this.issuedAt = issuedAt;
			return this;
		}

		public Builder withExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public Builder withRenewedAt(LocalDateTime renewedAt) {
			this.renewedAt = renewedAt;
			return this;
		}

		public Builder withNotes(String notes) {
			this.notes = notes;
			return this;
		}

		public Builder withAutoRenew(boolean autoRenew) {
			this.autoRenew = autoRenew;
			return this;
		}

		public Builder withLastCheckedAt(LocalDateTime lastCheckedAt) {
			this.lastCheckedAt = lastCheckedAt;
			return this;
		}

		public Builder withSeats(Integer seats) {
			this.seats = seats;
			return this;
		}

		public Builder withMaxDevices(Integer maxDevices) {
			this.maxDevices = maxDevices;
			return this;
		}

		public Builder withVerified(Boolean verified) {
			this.verified = verified;
			return this;
		}

		public Builder withSignature(String signature) {
			this.signature = signature;
			return this;
		}

		public LicenseRecord build() {
			return new LicenseRecord(productId, productVersion, customerEmail, companyName, licenseType, tier, valid,
					offline, perpetual, active, suspended, parent, revoked, issuedAt, expiresAt, renewedAt, notes,
					autoRenew, lastCheckedAt, seats, maxDevices, verified, signature);
		}
	}
}
