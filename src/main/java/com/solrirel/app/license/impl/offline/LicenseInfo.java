/*
 * Holds one license status snapshot for the LicenseStatus interface, filled through the
 * 23-argument constructor or the nested Builder, whose build passes every field in constructor
 * order. No method of the outer class changes a field after construction, so each instance keeps
 * the values it was built with. Getters return fields as stored, with no derivation or null
 * checks, though some answer under a name that differs from the field behind them.
 */
package com.solrirel.app.license.impl.offline;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.model.LicenseSource;
import com.solrirel.licensing.model.LicenseType;

import lombok.Getter;

public final class LicenseInfo implements LicenseStatus {
    /**
     * Returned by getProductId; Config builds it as an empty string.
     */
    private String licenseKey;
    /**
     * Returned by getProductVersion, not by a user-name getter.
     */
    private String userName;
    private String email;
    private String organization;
    private LicenseType licenseType;
    private LicenseSource licenseSource;
    /**
     * Backs isValid, so a status counts as valid exactly when it was built with trial true.
     */
    private boolean trial;
    private boolean expired;
    private boolean offline;
    private boolean active;
    private boolean suspended;
    private LocalizedMessage state;
    private boolean checked;
    private LocalDateTime issuedAt;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    private String note;
    private boolean renewable;
    private LocalDateTime lastCheckedAt;
    /**
     * The seat counts and autoRenew are boxed so they can stay null when never set; callers that
     * unbox them get a NullPointerException in that case.
     */
    private Integer maxSeats;
    private Integer usedSeats;
    private Boolean autoRenew;
    /**
     * Lombok generates getRemark, the one accessor not written out in the class body.
     */
    @Getter
    private String remark;

    @Override
    public String getProductId() {
        return licenseKey;
    }

    @Override
    public String getProductVersion() {
        return userName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getOrganization() {
        return organization;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public LicenseSource getLicenseSource() {
        return licenseSource;
    }

    @Override
    public boolean isValid() {
        return trial;
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public LocalizedMessage getState() {
        return state;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public LocalDateTime getIssuedAt() {
        return issuedAt;
    }

    @Override
    public LocalDateTime getStartDate() {
        return startDate;
    }

    @Override
    public LocalDateTime getEndDate() {
        return endDate;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isRenewable() {
        return renewable;
    }

    @Override
    public LocalDateTime getLastCheckedAt() {
        return lastCheckedAt;
    }

    @Override
    public Integer getMaxSeats() {
        return maxSeats;
    }

    @Override
    public Integer getUsedSeats() {
        return usedSeats;
    }

    @Override
    public Boolean getAutoRenew() {
        return autoRenew;
    }

    /**
     * Arguments are positional and several share a type: the five booleans trial through suspended
     * sit side by side, so swapping two still compiles but mixes the flags. Builder.build must
     * keep this exact order.
     */
    public LicenseInfo(String licenseKey, String userName,
                       String email, String organization, LicenseType licenseType, LicenseSource licenseSource, boolean trial,
                       boolean expired, boolean offline, boolean active, boolean suspended, LocalizedMessage state,
                       boolean checked, LocalDateTime issuedAt, LocalDateTime startDate, LocalDateTime endDate,
                       String note, boolean renewable, LocalDateTime lastCheckedAt, Integer maxSeats, Integer usedSeats,
                       Boolean autoRenew, String remark) {
        this.licenseKey = licenseKey;
        this.userName = userName;
        this.email = email;
        this.organization = organization;
        this.licenseType = licenseType;
        this.licenseSource = licenseSource;
        this.trial = trial;
        this.expired = expired;
        this.offline = offline;
        this.active = active;
        this.suspended = suspended;
        this.state = state;
        this.checked = checked;
        this.issuedAt = issuedAt;
        this.startDate = startDate;
        this.endDate = endDate;
        this.note = note;
        this.renewable = renewable;
        this.lastCheckedAt = lastCheckedAt;
        this.maxSeats = maxSeats;
        this.usedSeats = usedSeats;
        this.autoRenew = autoRenew;
        this.remark = remark;
    }

    /**
     * Collects values through chained setters, each returning this, and hands them to the
     * constructor in build. Unset object fields stay null and unset booleans false, except active,
     * which starts true.
     */
    public static class Builder {
        private String licenseKey;
        private String userName;
        private String email;
        private String organization;
        private LicenseType licenseType;
        private LicenseSource licenseSource;
        private boolean trial = false;
        private boolean expired = false;
        private boolean offline = false;
        /**
         * The only flag defaulting to true, so a status built without setActive reports itself
         * active.
         */
        private boolean active = true;
        private boolean suspended = false;
        private LocalizedMessage state;
        private boolean checked = false;
        private LocalDateTime issuedAt;
        private LocalDateTime startDate;
        private LocalDateTime endDate;
        private String note;
        private boolean renewable = false;
        private LocalDateTime lastCheckedAt;
        private Integer maxSeats;
        private Integer usedSeats;
        private Boolean autoRenew;
        private String remark;

        public Builder setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setOrganization(String organization) {
            this.organization = organization;
            return this;
        }

        public Builder setLicenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public Builder setLicenseSource(LicenseSource licenseSource) {
            this.licenseSource = licenseSource;
            return this;
        }

        public Builder setTrial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder setOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setSuspended(boolean suspended) {
            this.suspended = suspended;
            return this;
        }

        public Builder setState(LocalizedMessage state) {
            this.state = state;
            return this;
        }

        public Builder setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public Builder setIssuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder setStartDate(LocalDateTime startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setEndDate(LocalDateTime endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setRenewable(boolean renewable) {
            this.renewable = renewable;
            return this;
        }

        public Builder setLastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }

        public Builder setMaxSeats(Integer maxSeats) {
            this.maxSeats = maxSeats;
            return this;
        }

        public Builder setUsedSeats(Integer usedSeats) {
            this.usedSeats = usedSeats;
            return this;
        }

        public Builder setAutoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public LicenseInfo build() {
            // Each call creates a fresh LicenseInfo from the current builder values; setters
            // called afterwards change only the builder, not instances already built.
            return new LicenseInfo(licenseKey, userName, email, organization,
                    licenseType, licenseSource, trial, expired, offline,
                    active, suspended, state, checked, issuedAt,
                    startDate, endDate, note, renewable, lastCheckedAt,
                    maxSeats, usedSeats, autoRenew, remark);
        }
    }
}
