package com.solrirel.license;

import java.time.LocalDateTime;

import com.solrirel.account.role.Owner;
import com.solrirel.license.account.Role;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Generated;
import lombok.Getter;

@Getter
public final class RecordItem implements LicenseStatus {
    private String productId;
    private String productVersion;
    private String productName;
    private String productKey;
    private Role role;
    private Owner owner;
    private boolean valid;
    private boolean trial;
    private boolean expired;
    private boolean active;
    private boolean offline;
    private LocalizedMessage feature;
    private boolean locked;
    private LocalDateTime purchaseDate;
    private LocalDateTime expiryDate;
    private LocalDateTime lastCheckDate;
    private String activationCode;
    private boolean renewable;
    private LocalDateTime graceEndDate;
    private Integer maxUsers;
    private Integer usedSeats;
    private Boolean priority;
    private String note;

    @Generated
    public RecordItem(String productId, final String productVersion,
                      final String productName, final String productKey,
                      final Role role, final Owner owner,
                      final boolean valid, final boolean trial, final boolean expired,
                      final boolean active, final boolean offline, final LocalizedMessage feature, final boolean locked,
                      final LocalDateTime purchaseDate, final LocalDateTime expiryDate, final LocalDateTime lastCheckDate, final String activationCode,
                      final boolean renewable, final LocalDateTime graceEndDate, final Integer maxUsers, final Integer usedSeats, final Boolean priority,
                      final String note) {
        this.productId = productId;
        this.productVersion = productVersion;
        this.productName = productName;
        this.productKey = productKey;
        this.role = role;
        this.owner = owner;
        this.valid = valid;
        this.trial = trial;
        this.expired = expired;
        this.active = active;
        this.offline = offline;
        this.feature = feature;
        this.locked = locked;
        this.purchaseDate = purchaseDate;
        this.expiryDate = expiryDate;
        this.lastCheckDate = lastCheckDate;
        this.activationCode = activationCode;
        this.renewable = renewable;
        this.graceEndDate = graceEndDate;
        this.maxUsers = maxUsers;
        this.usedSeats = usedSeats;
        this.priority = priority;
        this.note = note;
    }

    public static class Builder {
        private String productId;
        private String productVersion;
        private String productName;
        private String productKey;
        private Role role;
        private Owner owner;
        private boolean valid = false;
        private boolean trial = false;
        private boolean expired = false;
        private boolean active = true;
        private boolean offline = false;
        private LocalizedMessage feature;
        private boolean locked = false;
        private LocalDateTime purchaseDate;
        private LocalDateTime expiryDate;
        private LocalDateTime lastCheckDate;
        private String activationCode;
        private boolean renewable = false;
        private LocalDateTime graceEndDate;
        private Integer maxUsers;
        private Integer usedSeats;
        private Boolean priority;
        private String note;

        public Builder productId(String productId) { this.productId = productId; return this; }
        public Builder productVersion(String productVersion) { this.productVersion = productVersion; return this; }
        public Builder productName(String productName) { this.productName = productName; return this; }
        public Builder productKey(String productKey) { this.productKey = productKey; return this; }
        public Builder role(Role role) { this.role = role; return this; }
        public Builder owner(Owner owner) { this.owner = owner; return this; }
        public Builder valid(boolean valid) { this.valid = valid; return this; }
        public Builder trial(boolean trial) { this.trial = trial; return this; }
        public Builder expired(boolean expired) { this.expired = expired; return this; }
        public Builder active(boolean active) { this.active = active; return this; }
        public Builder offline(boolean offline) { this.offline = offline; return this; }
        public Builder feature(LocalizedMessage feature) { this.feature = feature; return this; }
        public Builder locked(boolean locked) { this.locked = locked; return this; }
        public Builder purchaseDate(LocalDateTime purchaseDate) { this.purchaseDate = purchaseDate; return this; }
        public Builder expiryDate(LocalDateTime expiryDate) { this.expiryDate = expiryDate; return this; }
        public Builder lastCheckDate(LocalDateTime lastCheckDate) { this.lastCheckDate = lastCheckDate; return this; }
        public Builder activationCode(String activationCode) { this.activationCode = activationCode; return this; }
        public Builder renewable(boolean renewable) { this.renewable = renewable; return this; }
        public Builder graceEndDate(LocalDateTime graceEndDate) { this.graceEndDate = graceEndDate; return this; }
        public Builder maxUsers(Integer maxUsers) { this.maxUsers = maxUsers; return this; }
        public Builder usedSeats(Integer usedSeats) { this.usedSeats = usedSeats; return this; }
        public Builder priority(Boolean priority) { this.priority = priority; return this; }
        public Builder note(String note) { this.note = note; return this; }

        public RecordItem build() {
            return new RecordItem(productId, productVersion, productName, productKey, role, owner, valid, trial, expired, active, offline, feature, locked, purchaseDate, expiryDate, lastCheckDate, activationCode, renewable, graceEndDate, maxUsers, usedSeats, priority, note);
        }
    }
}
