/*
 * Holds one snapshot of a product's license state: identity, owner and role, status flags,
 * timestamps and optional extras, exposed through Lombok-generated getters and no setters. Values
 * are gathered in the nested Builder, which starts from its own defaults, and build() hands them
 * to the Lombok all-args constructor in one positional call, so the builder's argument order must
 * track the field order here.
 */
package com.solrirel.cbsem.bootstrap.runtime.license;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.account.Role;
import com.solrirel.license4.Messages.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class InfoProvider implements LicenseStatus {

	private String productId;
	private String productVersion;
	private String productName;
	private String serialNumber;
	private Role role;
	private Owner owner;
	private boolean valid;
	private boolean trial;
	private boolean offline;
	private boolean enabled;
	private boolean revoked;
	private LocalizedMessage message;
	private boolean graceActive;
	private LocalDateTime issuedAt;
	private LocalDateTime expiresAt;
	private LocalDateTime lastCheckedAt;

	
	private String checksum;
	private boolean verified;
	private LocalDateTime nextCheckAt;
	/**
	 * Boxed Integer and Boolean fields can stay null when never set, unlike the primitive flags,
	 * which always carry true or false.
	 */
	private Integer seats;
	private Integer graceDays;
	
	private Boolean trusted;
	
	private String  notes;

	public static class Builder {
		private String productId;
		private String productVersion;
		private String productName;
		private String serialNumber;
		private Role role;
		private Owner owner;
		/**
		 * Of the primitive flags, only enabled defaults to true; the rest start false, and every
		 * reference field stays null until its setter is called.
		 */
		private boolean valid = false;
		private boolean trial = false;
		private boolean offline = false;
		private boolean enabled = true;
		private boolean revoked = false;
		private LocalizedMessage message;
		private boolean graceActive = false;
		private  LocalDateTime issuedAt;
		private  LocalDateTime expiresAt;
		private  LocalDateTime lastCheckedAt;
		private String checksum;
		private boolean verified = false;
		private LocalDateTime nextCheckAt;
		private Integer seats;
		private Integer graceDays;
		
		private Boolean trusted;
		private String  notes;
		
		/**
		 * Each setter overwrites its field and returns this builder for chaining; calling one
		 * twice keeps the last value.
		 */
		public Builder productId(String v) {
			productId = v;
			return this;
		}

		public Builder productVersion(String v) {
			productVersion = v;
			return this;
		}

		public Builder productName(String v) {
			productName = v;
			return this;
		}

		public Builder serialNumber(String v) {
			serialNumber = v;
			return this;
		}

		public Builder role(Role v) {
			role = v;
			return this;
		}

		public Builder owner(Owner v) {
			owner = v;
			return this;
		}
 
		public Builder valid(boolean v) {
			valid = v;
			return this;
		}
 
		public Builder trial(boolean v) {
			trial = v;
			return this;
		}

		public Builder offline(boolean v) {
			offline = v;
			return this;
		}

		public Builder enabled(boolean v) {
			enabled = v;
			return this;
		}

		public Builder revoked(boolean v) {
			revoked = v;
			return this;
		}

		public Builder message(LocalizedMessage v) {
			message = v;
			return this;
		}

		public Builder graceActive(boolean v) {
			graceActive = v;
			return this;
		}

		public Builder issuedAt(LocalDateTime v) {
			issuedAt = v;
			return this;
		}

		public Builder expiresAt(LocalDateTime v) {
			expiresAt = v;
			return this;
		}

		public Builder lastCheckedAt(LocalDateTime v) {
			lastCheckedAt = v;
			return this;
		}

		public Builder checksum(String v) {
			checksum = v;
			return this;
		}

		public Builder verified(boolean v) {
			verified = v;
			return this;
		}

		public Builder nextCheckAt(LocalDateTime v) {
			nextCheckAt = v;
			return this;
		}

		public Builder seats(Integer v) {
			seats = v;
			return this;
		}

		public Builder graceDays(Integer v) {
			graceDays = v;
			return this;
		}

		public Builder trusted(Boolean v) {
			trusted = v;
			return this;
		}

		public Builder notes(String v) {
			notes = v;
			return this;
		}

		/**
		 * Arguments are positional, and neighbours often share a type (seven booleans, several
		 * Strings and LocalDateTimes), so swapping two, such as trial and offline, would still
		 * compile but mix up the values; each call creates a new instance from the builder's
		 * current state.
		 */
		public InfoProvider build() { 
			return new InfoProvider(productId,productVersion,productName,serialNumber,role,owner,valid,trial,
										offline,enabled,revoked,message,graceActive,issuedAt,expiresAt,lastCheckedAt,
											checksum,verified,nextCheckAt,seats,graceDays,trusted,notes);
		}

	}

}
