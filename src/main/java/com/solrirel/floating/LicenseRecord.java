package com.solrirel.floating;

import java.time.LocalDateTime;

import lombok.Generated;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.app.LicenseType;
import com.solrirel.account.role.Owner;

public final class LicenseRecord implements LicenseStatus {
    private String key;
    private String product;
    private String customer;
    private String email;
    private LicenseType type;
    private Owner plan;
    private boolean active;
    private boolean trial;
    private boolean expired;
    private boolean valid;
    private boolean offline;
    private LocalizedMessage parent;
    private boolean locked;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime renewedAt;
    private String note;
    private boolean lifetime;
    private LocalDateTime lastChecked;
    private Integer seats;
    private Integer maxSeats;
    private Boolean autoRenew;
    private String signature;

    @Generated
    public LicenseRecord(String key, String product, String customer, String email, LicenseType type, Owner plan, boolean active, boolean trial, boolean expired,
                         boolean valid, boolean offline, LocalizedMessage parent, boolean locked, LocalDateTime issuedAt, LocalDateTime expiresAt, LocalDateTime renewedAt, String note,
                         boolean lifetime, LocalDateTime lastChecked, Integer seats, Integer maxSeats, Boolean autoRenew, String signature) {
        this.key = key;
        this.product = product;
        this.customer = customer;
        this.email = email;
        this.type = type;
        this.plan = plan;
        this.active = active;
        this.trial = trial;
        this.expired = expired;
        this.valid = valid;
        this.offline = offline;
        this.parent = parent;
        this.locked = locked;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.renewedAt = renewedAt;
        this.note = note;
        this.lifetime = lifetime;
        this.lastChecked = lastChecked;
        this.seats = seats;
        this.maxSeats = maxSeats;
        this.autoRenew = autoRenew;
        this.signature = signature;
    }

    @Override
    @Generated
    public String getProductId() {
        return key;
    }

    @Override
    @Generated
    public String getProductVersion() {
        return product;
    }

    @Override
    @Generated
    public String getCustomer() {
        return customer;
    }

    @Override
    @Generated
    public String getEmail() {
        return email;
    }

    @Override
    @Generated
    public LicenseType getType() {
        return type;
    }

    @Override
    @Generated
    public Owner getPlan() {
        return plan;
    }

    @Override
    @Generated
    public boolean isActive() {
        return active;
    }

    @Override
    @Generated
    public boolean isTrial() {
        return trial;
    }

    @Override
    @Generated
    public boolean isExpired() {
        return expired;
    }

    @Override
    @Generated
    public boolean isValid() {
        return valid;
    }

    @Override
    @Generated
    public boolean isOffline() {
        return offline;
    }

    @Override
    @Generated
    public LocalizedMessage getParent() {
        return parent;
    }

    @Override
    @Generated
    public boolean isLocked() {
        return locked;
    }

    @Override
    @Generated
    public LocalDateTime getIssuedAt() {
        return issuedAt;
    }

    @Override
    @Generated
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    @Generated
    public LocalDateTime getRenewedAt() {
        return renewedAt;
    }

    @Override
    @Generated
    public String getNote() {
        return note;
    }

    @Override
    @Generated
    public boolean isLifetime() {
        return lifetime;
    }

    @Override
    @Generated
    public LocalDateTime getLastChecked() {
        return lastChecked;
    }

    @Override
    @Generated
    public Integer getSeats() {
        return seats;
    }

    @Override
    @Generated
    public Integer getMaxSeats() {
        return maxSeats;
    }

    @Override
    @Generated
    public Boolean getAutoRenew() {
        return autoRenew;
    }

    @Generated
    public String getSignature() {
        return signature;
    }

    public static class Builder {
        private String key;
        private String product;
        private String customer;
        private String email;
        private LicenseType type;
        private Owner plan;
        private boolean active = false;
        private boolean trial = false;
        private boolean expired = false;
        private boolean valid = true;
        private boolean offline = false;
        private LocalizedMessage parent;
        private boolean locked = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime renewedAt;
        private String note;
        private boolean lifetime = false;
        private LocalDateTime lastChecked;
        private Integer seats;
        private Integer maxSeats;
        private Boolean autoRenew;
        private String signature;

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setProduct(String product) {
            this.product = product;
            return this;
        }

        public Builder setCustomer(String customer) {
            this.customer = customer;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setType(LicenseType type) {
            this.type = type;
            return this;
        }

        public Builder setPlan(Owner plan) {
            this.plan = plan;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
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

        public Builder setValid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder setOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder setParent(LocalizedMessage parent) {
            this.parent = parent;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder setIssuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder setExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder setRenewedAt(LocalDateTime renewedAt) {
            this.renewedAt = renewedAt;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setLifetime(boolean lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setLastChecked(LocalDateTime lastChecked) {
            this.lastChecked = lastChecked;
            return this;
        }

        public Builder setSeats(Integer seats) {
            this.seats = seats;
            return this;
        }

        public Builder setMaxSeats(Integer maxSeats) {
            this.maxSeats = maxSeats;
            return this;
        }

        public Builder setAutoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public LicenseRecord build() {
            return new LicenseRecord(key, product, customer, email,
                    type, plan, active, trial, expired,
                    valid, offline, parent, locked, issuedAt,
                    expiresAt, renewedAt, note, lifetime, lastChecked,
                    seats, maxSeats, autoRenew, signature);
        }
    }
}
