/*
 * Holds one license check result as a read-only record, exposed through Lombok getters and the
 * LicenseStatus interface with no setters. The nested Builder collects values through chained
 * setters, starting from defaults for the flags. build() hands every collected value to the public
 * constructor, which copies each one into the matching field without checks. Callers either use
 * the Builder or call the constructor directly with every argument in order.
 */
package com.solrirel.graphics;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.model.Role;

import lombok.Getter;

@Getter
public final class LicenseResultBuilder implements LicenseStatus {

	private String productId; // 제품 ID
	private String productVersion; // 라이선스 대상 버전
	private String licenseKey; // 라이선스 키
	private String signature; // 서명
	private Role role; 
	private Owner owner;

	private boolean valid; // 유효한 라이선스 여부
	private boolean trial; // 체험판 여부
	private boolean offline; // 오프라인 상태 여부
	private boolean active; // 활성화 여부
	private boolean revoked; // 취소된 라이선스 여부
	private LocalizedMessage message; // 메시지
	private boolean gracePeriod; // 유예 기간 여부
	private LocalDateTime issuedAt; // 라이선스 발급일
	private LocalDateTime expiresAt; // 라이선스 만료일
	private LocalDateTime renewalDate; // 라이선스 갱신일
	private String checksum; // 체크섬
	private boolean networkRequired; // 네트워크 연결 필요 여부
	private LocalDateTime graceUntil;
	/**
	 * maxUsers and maxSeats are Integer, so each stays null when its Builder setter is never
	 * called, which readers must tell apart from zero.
	 */
	private Integer maxUsers;
	private Integer maxSeats;
	/**
	 * Boolean gives three states: true, false, or null when the Builder's enabled setter is never
	 * called.
	 */
	private Boolean enabled;
	@Getter private String notice;

	/**
	 * Assigns each argument to its field as given. Null references and contradictory flags, such
	 * as valid together with revoked, are accepted, and the Builder defaults do not apply on this
	 * path.
	 */
	public LicenseResultBuilder(
			String productId,
			String productVersion,
			String licenseKey,
			String signature,
			Role role,
			Owner owner,
			boolean valid,
			boolean trial,
			boolean offline,
			boolean active,
			boolean revoked,
			LocalizedMessage message,
			boolean gracePeriod,
			LocalDateTime issuedAt,
			LocalDateTime expiresAt,
			LocalDateTime renewalDate,
			String checksum,
			boolean networkRequired,
			LocalDateTime graceUntil,
			Integer maxUsers,
			Integer maxSeats,

			Boolean enabled,
			String notice) {
		this.productId = productId;
		this.productVersion = productVersion;
		this.licenseKey = licenseKey;
		this.signature = signature;
		this.role = role;
		this.owner = owner;
		this.valid = valid;
		this.trial = trial;
		this.offline = offline;
		this.active = active;
		this.revoked = revoked;
		this.message = message;
		this.gracePeriod = gracePeriod;
		this.issuedAt = issuedAt;
		this.expiresAt = expiresAt;
		this.renewalDate = renewalDate;
		this.checksum = checksum;
		this.networkRequired = networkRequired;
		this.graceUntil = graceUntil;
		this.maxUsers = maxUsers;
		this.maxSeats = maxSeats;
		this.enabled = enabled;
		this.notice = notice;
	}

	/**
	 * Mutable and reusable: build() can be called again after more setter calls, making a new
	 * result each time. Owner, Role and LocalizedMessage are passed on as the same objects, not
	 * copies.
	 */
	public static class Builder {
		private String productId;
		private String productVersion;
		private String licenseKey;
		private String signature;
		private Role role;
		private Owner owner;
		/**
		 * Unset boolean flags build as false except active, so build() with no calls gives an
		 * invalid, non-trial, online result that is still active.
		 */
		private boolean valid = false;
		private boolean trial = false;
		private boolean offline = false;
		private boolean active = true;
		private boolean revoked = false;
		private LocalizedMessage message;
		private boolean gracePeriod = false;
		private LocalDateTime issuedAt;
		private LocalDateTime expiresAt;
		private LocalDateTime renewalDate;
		private String checksum;
		private boolean networkRequired = false;
		private LocalDateTime graceUntil;
		private Integer maxUsers;
		private Integer maxSeats;
		private Boolean enabled;
		private String notice;

		/**
		 * Each setter stores its value, null included, and returns this builder for chaining;
		 * calling one twice keeps the last value.
		 */
		public Builder productId(String productId) {
			this.productId = productId;
			return this;
		}
		public Builder productVersion(String productVersion) {
			this.productVersion = productVersion;
			return this;
		}
		public Builder licenseKey(String licenseKey) {
			this.licenseKey = licenseKey;
			return this;
		}
		public Builder signature(String signature) {
			this.signature = signature;
			return this;
		}
		public Builder role(Role role) {
			this.role = role;
			return this;
		}
		public Builder owner(Owner owner) {
			this.owner = owner;
			return this;
		}
		public Builder valid(boolean valid) {
			this.valid = valid;
			return this;
		}
		public Builder trial(boolean trial) {
			this.trial = trial;
			return this;
		}
		public Builder offline(boolean offline) {
			this.offline = offline;
			return this;
		}
		public Builder active(boolean active) {
			this.active = active;
			return this;
		}
		public Builder revoked(boolean revoked) {
			this.revoked = revoked;
			return this;
		}
		public Builder message(LocalizedMessage message) {
			this.message = message;
			return this;
		}
		public Builder gracePeriod(boolean gracePeriod) {
			this.gracePeriod = gracePeriod;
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
		public Builder renewalDate(LocalDateTime renewalDate) {
			this.renewalDate = renewalDate;
			return this;
		}
		public Builder checksum(String checksum) {
			this.checksum = checksum;
			return this;
		}
		public Builder networkRequired(boolean networkRequired) {
			this.networkRequired = networkRequired;
			return this;
		}
		public Builder graceUntil(LocalDateTime graceUntil) {
			this.graceUntil = graceUntil;
			return this;
		}
		public Builder maxUsers(Integer maxUsers) {
			this.maxUsers = maxUsers;
			return this;
		}
		public Builder maxSeats(Integer maxSeats) {
			this.maxSeats = maxSeats;
			return this;
		}

		public Builder enabled(Boolean enabled) {
			this.enabled = enabled;
			return this;
		}
		public Builder notice(String notice) { this.notice = notice; return this; }

		/**
		 * Arguments go by position, so their order must match the constructor's parameters.
		 * Neighbours often share a type, such as the four leading Strings or the runs of booleans,
		 * so a swap still compiles and silently mixes fields. A new field needs a Builder field, a
		 * setter, a constructor parameter and a slot here.
		 */
		public LicenseResultBuilder build() {
			return new LicenseResultBuilder(productId, productVersion, licenseKey, signature, role, owner, valid, trial, offline,
					active, revoked, message, gracePeriod, issuedAt, expiresAt, renewalDate, checksum, networkRequired, graceUntil, maxUsers, maxSeats, enabled, notice);
		}
	}
	
	

}
