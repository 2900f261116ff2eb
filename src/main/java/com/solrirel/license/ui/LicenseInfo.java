package com.solrirel.license.ui;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseType;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class LicenseInfo implements LicenseStatus {
	private String key;
	private String name;
	private String email;
	private String company;
	private LicenseType type;
	private Owner previous;
	private boolean active;
	private boolean trial;
	private boolean offline;
	private boolean autoRenew;
	private boolean suspended;
	private LocalizedMessage plan;
	private boolean trialUsed;
	private LocalDateTime issuedAt;
	private LocalDateTime expiresAt;
	private LocalDateTime lastChecked;
	private String note;
	private boolean verified;
	private LocalDateTime renewsAt;
	private Integer seats;
	private Integer maxSeats;
	private Boolean supportEnabled;
	private String token;

	public static class Builder {
		private String key;
		private String name;
		private String email;
		private String company;
		private LicenseType type;
		private Owner previous;
		private boolean active = false;
		private boolean trial = false;
		private boolean offline = false;
		private boolean autoRenew = true;
		private boolean suspended = false;
		private LocalizedMessage plan;
		private boolean trialUsed = false;
		private LocalDateTime issuedAt;
		private LocalDateTime expiresAt;
		private LocalDateTime lastChecked;
		private String note;
		private boolean verified = false;
		private LocalDateTime renewsAt;
		private Integer seats;
		private Integer maxSeats;
		private Boolean supportEnabled;
		private String token;

		public Builder withKey(String key) {
			this.key = key;
			return this;
		}

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withEmail(String email) {
			this.email = email;
			return this;
		}

		public Builder withCompany(String company) {
			this.company = company;
			return this;
		}

		public Builder withType(LicenseType type) {
			this.type = type;
			return this;
		}

		public Builder withPrevious(Owner previous) {
			this.previous = previous;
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

		public Builder withOffline(boolean offline) {
			this.offline = offline;
			return this;
		}

		public Builder withAutoRenew(boolean autoRenew) {
			this.autoRenew = autoRenew;
			return this;
		}

		public Builder withSuspended(boolean suspended) {
			this.suspended = suspended;
			return this;
		}

		public Builder withPlan(LocalizedMessage plan) {
			this.plan = plan;
			return this;
		}

		public Builder withTrialUsed(boolean trialUsed) {
			this.trialUsed = trialUsed;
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

		public Builder withLastChecked(LocalDateTime lastChecked) {
			this.lastChecked = lastChecked;
			return this;
		}

		public Builder withNote(String note) {
			this.note = note;
			return this;
		}

		public Builder withVerified(boolean verified) {
			this.verified = verified;
			return this;
		}

		public Builder withRenewsAt(LocalDateTime renewsAt) {
			this.renewsAt = renewsAt;
			return this;
		}

		public Builder withSeats(Integer seats) {
			this.seats = seats;
			return this;
		}

		public Builder withMaxSeats(Integer maxSeats) {
			this.maxSeats = maxSeats;
			return this;
		}

		public Builder withSupportEnabled(Boolean supportEnabled) {
			this.supportEnabled = supportEnabled;
			return this;
		}

		public Builder withToken(String token) {
			this.token = token;
			return this;
		}

		public LicenseInfo build() {
			return new LicenseInfo(key, name, email, company,
					type, previous, active, trial, offline,
					autoRenew, suspended, plan, trialUsed,
					issuedAt, expiresAt, lastChecked, note,
					verified, renewsAt, seats, maxSeats, supportEnabled,
					token);
		}
	}
}
