/*
 * Holds one license's state as a value object and offers a fluent builder to assemble it. Callers
 * set the values they know through the builder's with-methods, each of which stores one value and
 * returns the same builder. They then call build, which passes every field positionally to the
 * constructor. The resulting Config exposes each value through getters that satisfy LicenseStatus,
 * and no method in this class changes a field after construction. The builder and constructor must
 * list parameters in the same order, since many of them share a type.
 */
package com.solrirel.account.role;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;

import lombok.Getter;

/**
 * The getters return stored values without computing or checking anything. Nothing here derives
 * expired from expiresAt or keeps the flags consistent with each other, so that is up to whoever
 * builds the instance.
 */
public final class Config implements LicenseStatus {

    private String licenseKey;
    private String licensee;
    private String productName;
    private String productVersion;
    private LicenseType licenseType;
    private com.solrirel.account.role.Owner linkedLicense;
    /**
     * Flags are primitive booleans, so they always hold a value; the builder decides their
     * defaults when a caller does not set them.
     */
    private boolean trial;
    private boolean offline;
    private boolean expired;
    private boolean active;
    private boolean suspended;
    private com.solrirel.license4.Messages.LocalizedMessage plan;
    private boolean autoRenew;
    /**
     * LocalDateTime carries no time zone or offset, so comparing these with a clock assumes the
     * same zone the caller used when setting them.
     */
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime lastCheckedAt;
    private String notes;
    private boolean unlimited;
    private LocalDateTime graceUntil;
    /**
     * Seat counts are boxed and are null when never set; callers that unbox them, for example to
     * compare usedSeats with maxSeats, must check for null first.
     */
    private Integer maxSeats;
    private Integer usedSeats;
    /**
     * Boxed so it can be null, which a builder that never called withVerified produces, as
     * distinct from true or false.
     */
    private Boolean verified;
    /**
     * Lombok generates a public getSignature for this field only; unlike the getters below, it is
     * not marked as overriding LicenseStatus.
     */
    @Getter
    private String signature;

    /**
     * Copies each argument into its field with no validation, null checks or defaulting.
     * Positional order matters because neighbouring parameters share types, e.g. swapping expired
     * and active would still compile.
     */
    public Config(String licenseKey, String licensee, String productName,
                  String productVersion, LicenseType licenseType,
                  com.solrirel.account.role.Owner linkedLicense, boolean trial,
                  boolean offline, boolean expired, boolean active, boolean suspended,
                  com.solrirel.license4.Messages.LocalizedMessage plan, boolean autoRenew,
                  LocalDateTime issuedAt, LocalDateTime expiresAt, LocalDateTime lastCheckedAt,
                  String notes, boolean unlimited, LocalDateTime graceUntil,
                  Integer maxSeats, Integer usedSeats, Boolean verified, String signature) {
        this.licenseKey = licenseKey;
        this.licensee = licensee;
        this.productName = productName;
        this.productVersion = productVersion;
        this.licenseType = licenseType;
        this.linkedLicense = linkedLicense;
        this.trial = trial;
        this.offline = offline;
        this.expired = expired;
        this.active = active;
        this.suspended = suspended;
        this.plan = plan;
        this.autoRenew = autoRenew;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.lastCheckedAt = lastCheckedAt;
        this.notes = notes;
        this.unlimited = unlimited;
        this.graceUntil = graceUntil;
        this.maxSeats = maxSeats;
        this.usedSeats = usedSeats;
        this.verified = verified;
        this.signature = signature;
    }

    /**
     * Each getter returns the stored reference or value unchanged, including null for object
     * fields that were never set.
     */
    @Override public String getLicenseKey() { return licenseKey; }
    @Override public String getLicensee() { return licensee; }
    @Override public String getProductName() { return productName; }
    @Override public String getProductVersion() { return productVersion; }
    @Override public LicenseType getLicenseType() { return licenseType; }
    @Override public com.solrirel.account.role.Owner getLinkedLicense() { return linkedLicense; }
    /**
     * Boolean properties use get-prefixed names rather than is-prefixed ones, matching the
     * LicenseStatus methods they override.
     */
    @Override public boolean getTrial() { return trial; }
    @Override public boolean getOffline() { return offline; }
    @Override public boolean getExpired() { return expired; }
    @Override public boolean getActive() { return active; }
    @Override public boolean getSuspended() { return suspended; }
    @Override public com.solrirel.license4.Messages.LocalizedMessage getPlan() { return plan; }
    @Override public boolean getAutoRenew() { return autoRenew; }
    @Override public LocalDateTime getIssuedAt() { return issuedAt; }
    @Override public LocalDateTime getExpiresAt() { return expiresAt; }
    @Override public LocalDateTime getLastCheckedAt() { return lastCheckedAt; }
    @Override public String getNotes() { return notes; }
    @Override public boolean getUnlimited() { return unlimited; }
    @Override public LocalDateTime getGraceUntil() { return graceUntil; }
    @Override public Integer getMaxSeats() { return maxSeats; }
    @Override public Integer getUsedSeats() { return usedSeats; }
    @Override public Boolean getVerified() { return verified; }


    /**
     * Each build call creates a new Config from the builder's current values, so one builder can
     * produce several Configs, and with-calls made after a build affect only later builds.
     */
    public static class LicenseBuilder {
        private String licenseKey;
        private String licensee;
        private String productName;
        private String productVersion;
        private LicenseType licenseType;
        private com.solrirel.account.role.Owner linkedLicense;
        /**
         * Defaults make a new license active with every other flag false, so build on an untouched
         * builder yields active=true, trial=false, offline=false, expired=false, suspended=false,
         * autoRenew=false, unlimited=false.
         */
        private boolean trial = false;
        private boolean offline = false;
        private boolean expired = false;
        private boolean active = true;
        private boolean suspended = false;
        private com.solrirel.license4.Messages.LocalizedMessage plan;
        private boolean autoRenew = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime lastCheckedAt;
        private String notes;
        private boolean unlimited = false;
        private LocalDateTime graceUntil;
        /**
         * Left null unless set; build passes null straight through to the Config.
         */
        private Integer maxSeats;
        private Integer usedSeats;
        private Boolean verified;
        private String signature;

        /**
         * Each with-method overwrites one field, accepts null and returns this for chaining;
         * calling the same one twice keeps the last value.
         */
        public LicenseBuilder withLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public LicenseBuilder withLicensee(String licensee) {
            this.licensee = licensee;
            return this;
        }

        public LicenseBuilder withProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public LicenseBuilder withProductVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public LicenseBuilder withLicenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public LicenseBuilder withLinkedLicense(com.solrirel.account.role.Owner linkedLicense) {
            this.linkedLicense = linkedLicense;
            return this;
        }

        public LicenseBuilder withTrial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public LicenseBuilder withOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public LicenseBuilder withExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public LicenseBuilder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public LicenseBuilder withSuspended(boolean suspended) {
            this.suspended = suspended;
            return this;
        }

        public LicenseBuilder withPlan(com.solrirel.license4.Messages.LocalizedMessage plan) {
            this.plan = plan;
            return this;
        }

        public LicenseBuilder withAutoRenew(boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public LicenseBuilder withIssuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public LicenseBuilder withExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public LicenseBuilder withLastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }

        public LicenseBuilder withNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public LicenseBuilder withUnlimited(boolean unlimited) {
            this.unlimited = unlimited;
            return this;
        }

        public LicenseBuilder withGraceUntil(LocalDateTime graceUntil) {
            this.graceUntil = graceUntil;
            return this;
        }

        public LicenseBuilder withMaxSeats(Integer maxSeats) {
            this.maxSeats = maxSeats;
            return this;
        }

        public LicenseBuilder withUsedSeats(Integer usedSeats) {
            this.usedSeats = usedSeats;
            return this;
        }

        public LicenseBuilder withVerified(Boolean verified) {
            this.verified = verified;
            return this;
        }

        public LicenseBuilder withSignature(String signature) {
            this.signature = signature;
            return this;
        }

        /**
         * Arguments follow the constructor's parameter order exactly; adding a field means
         * inserting it at the same position in both places.
         */
        public Config build() {
            return new Config(
                    licenseKey, licensee, productName, productVersion,
                    licenseType, linkedLicense, trial, offline, expired,
                    active, suspended, plan, autoRenew, issuedAt,
                    expiresAt, lastCheckedAt, notes, unlimited, graceUntil,
                    maxSeats, usedSeats, verified, signature
            );
        }
    }
}
