/*
 * Carries the state of one license as a value object that implements LicenseStatus, and is filled
 * in through the nested Builder. Lombok generates one getter per field and a constructor that
 * takes every field in declaration order. No setters are generated, so the fields are set only at
 * construction. The Builder gathers values through chained calls and hands them to that
 * constructor in a single positional call.
 */
package com.solrirel.license4.licensing9;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * LicenseInfo with a fluent Builder.
 */
@Getter
@AllArgsConstructor
public final class LicenseInfo implements LicenseStatus {

	/**
	 * The order of these field declarations fixes the parameter order of the Lombok constructor,
	 * so reordering, adding or removing a field also changes the argument list that Builder.build
	 * must pass.
	 */
	private String productId;
    private String productVersion;
    private String licenseKey;
    private String licenseeName;

    private Role role;
    private Owner owner;

    /**
     * These primitive flags are false unless the Builder sets them, except active, which the
     * Builder defaults to true.
     */
    private boolean valid;
    private boolean trial;
    private boolean offline;
    private boolean active;
    private boolean suspended;
    private Chart chart;
    private boolean renewable;

    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime graceUntil;

    private String note;
    private boolean locked;
    private LocalDateTime lastCheckedAt;
    
    /**
     * Seat values are boxed Integers, so an unset limit or count stays null rather than zero, and
     * callers unboxing them must handle null.
     */
    private Integer seatLimit;
    private Integer seatCount;
    
    /**
     * The boxed Boolean has three states (true, false or null when never set), unlike the
     * primitive renewable flag.
     */
    private  Boolean autoRenew;

	private String signature;
	
	/**
	 * Each with method stores its argument and returns this, so calls chain; a later call for the
	 * same field overwrites the earlier one.
	 */
	public static class Builder {
        private String productId;
        private String productVersion;
        private String licenseKey;
        private String licenseeName;
        private Role role;
        private Owner owner;
        private boolean valid = false;
        private boolean trial = false;
        private boolean offline = false;
        /**
         * With no withActive call, a built license reports active even when valid is still false;
         * for example, new Builder().withProductId("x").build() gives active true, valid false and
         * seatLimit null.
         */
        private boolean active = true;
        private boolean suspended = false;
        private Chart chart;
        private boolean renewable = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime graceUntil;
        private String note;
        private boolean locked = false;
        private LocalDateTime lastCheckedAt;
        private Integer seatLimit;
        private Integer seatCount;
        private Boolean autoRenew;
        private String signature;

        public Builder withProductId(String productId) { this.productId = productId; return this; }
        public Builder withProductVersion(String productVersion) { this.productVersion = productVersion; return this; }
        public Builder withLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }
        public Builder withLicenseeName(String licenseeName) { this.licenseeName = licenseeName; return this; }
        public Builder withRole(Role role) { this.role = role; return this; }
        public Builder withOwner(Owner owner) { this.owner = owner; return this; }
        public Builder withValid(boolean valid) { this.valid = valid; return this; }
        public Builder withTrial(boolean trial) { this.trial = trial; return this; }
        public Builder withOffline(boolean offline) { this.offline = offline; return this; }
        public Builder withActive(boolean active) { this.active = active; return this; }
        public Builder withSuspended(boolean suspended) { this.suspended = suspended; return this; }
        public Builder withChart(Chart chart) { this.chart = chart; return this; }
        public Builder withRenewable(boolean renewable) { this.renewable = renewable; return this; }
        public Builder withIssuedAt(LocalDateTime issuedAt) { this.issuedAt = issuedAt; return this; }
        public Builder withExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; return this; }
        public Builder withGraceUntil(LocalDateTime graceUntil) { this.graceUntil = graceUntil; return this; }
        public Builder withNote(String note) { this.note = note; return this; }
        public Builder withLocked(boolean locked) { this.locked = locked; return this; }
        public Builder withLastCheckedAt(LocalDateTime lastCheckedAt) { this.lastCheckedAt = lastCheckedAt; return this; }
        public Builder withSeatLimit(Integer seatLimit) { this.seatLimit = seatLimit; return this; }
        public Builder withSeatCount(Integer seatCount) { this.seatCount = seatCount; return this; }
        public Builder withAutoRenew(Boolean autoRenew) { this.autoRenew = autoRenew; return this; }
        public Builder withSignature(String signature) { this.signature = signature; return this; }

        /**
         * Passes the values through as they are, with no checks, so missing or contradictory
         * values reach the LicenseInfo unchanged.
         */
        public LicenseInfo build() {
            // The arguments are positional and must follow the outer class's field order, because
            // several adjacent parameters share a type and a swap would still compile.
            return new LicenseInfo(productId, productVersion, licenseKey, licenseeName,
                    role, owner, valid, trial, offline, active, suspended, chart, renewable,
                    issuedAt, expiresAt, graceUntil, note, locked, lastCheckedAt, seatLimit, seatCount, autoRenew, signature);
        }
    }

}
