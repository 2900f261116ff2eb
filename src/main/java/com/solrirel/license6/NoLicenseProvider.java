/*
 * Holds one license status record: a fixed set of identity, ownership, flag, timestamp and retry
 * values exposed through the LicenseStatus contract. Values enter once, either through the
 * all-arguments constructor or through the nested Builder, which collects them one at a time and
 * then calls that constructor. No setters are declared, so after construction callers can only
 * read the fields through the generated getters.
 */
package com.solrirel.license6;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.Getter;

/**
 * Lombok generates one getter per field. Primitive boolean fields get an "is" prefix, such as
 * isActive() or isRevoked(), while the boxed enabled field gets getEnabled(), which may return
 * null.
 */
@Getter
public final class NoLicenseProvider implements LicenseStatus {

    private String token;
    private String userName;
    private String deviceId;
    private String ipAddress;

    private Role owner;
    private Owner parent;

    private boolean active;
    private boolean locked;
    private boolean expired;
    private boolean visible;
    private boolean remembered;
    private LocalizedMessage status;
    private boolean revoked;

    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;

    private String reason;

    private boolean verified;
    private LocalDateTime lastUsedAt;
    /**
     * Boxed, so null means unset. Nothing here relates retryCount to maxRetries, and comparing
     * them with a numeric operator unboxes both, which throws NullPointerException if either is
     * null.
     */
    private Integer retryCount;
    private Integer maxRetries;
    /**
     * Unlike the primitive flags, this is tri-state: true, false or null when never set.
     */
    private Boolean enabled;

    private String note;

    /**
     * Assigns all 23 arguments in order without validation, and accepts null for every reference
     * parameter. Five booleans (active through remembered) sit next to each other, so swapping two
     * of them still compiles; the Builder names each value, which avoids that.
     */
    public NoLicenseProvider(String token, String userName, String deviceId, String ipAddress,
                             Role owner, Owner parent, boolean active,
                             boolean locked, boolean expired, boolean visible, boolean remembered,
                             LocalizedMessage status, boolean revoked,
                             LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt,String reason, boolean verified,
                             LocalDateTime lastUsedAt, Integer retryCount, Integer maxRetries, Boolean enabled,
                             String note) {
        this.token = token;
        this.userName = userName;
        this.deviceId = deviceId;
        this.ipAddress = ipAddress;
        this.owner = owner;
        this.parent = parent;
        this.active = active;
        this.locked = locked;
        this.expired = expired;
        this.visible = visible;
        this.remembered = remembered;
        this.status = status;
        this.revoked = revoked;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.reason = reason;
        this.verified = verified;
        this.lastUsedAt = lastUsedAt;
        this.retryCount = retryCount;
        this.maxRetries = maxRetries;
        this.enabled = enabled;
        this.note = note;
    }

    /**
     * Mutable collector for the constructor's arguments. Each setter overwrites its field and
     * returns the same Builder for chaining, so calling one setter twice keeps the last value.
     */
    public static class Builder {

        private String token;
        private String userName;
        private String deviceId;
        private String ipAddress;

        private Role owner;
        private Owner parent;

        /**
         * Every primitive flag starts false except visible. For example, new Builder().build()
         * yields an instance that is inactive, unlocked, unexpired, visible, not remembered, not
         * revoked and unverified.
         */
        private boolean active = false;
        private boolean locked = false;
        private boolean expired = false;
        // visible unless set otherwise
        private boolean visible = true;
        private boolean remembered = false;
        private LocalizedMessage status;
        private boolean revoked = false;

        /**
         * Timestamps have no defaults and are never filled in automatically, so they stay null
         * unless set.
         */
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;

        private String reason;

        private boolean verified = false;
        private LocalDateTime lastUsedAt;
        /**
         * The boxed fields and every object field stay null unless their setter is called, and are
         * passed on as null.
         */
        private Integer retryCount;
        private Integer maxRetries;
        private Boolean enabled;

        private String note;

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder owner(Role owner) {
            this.owner = owner;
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

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder expired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder remembered(boolean remembered) {
            this.remembered = remembered;
            return this;
        }

        public Builder status(LocalizedMessage status) {
            this.status = status;
            return this;
        }

        public Builder revoked(boolean revoked) {
            this.revoked = revoked;
            return this;
        }

        public Builder createdAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder verified(boolean verified) {
            this.verified = verified;
            return this;
        }

        public Builder lastUsedAt(LocalDateTime lastUsedAt) {
            this.lastUsedAt = lastUsedAt;
            return this;
        }

        public Builder retryCount(Integer retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder maxRetries(Integer maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        /**
         * Arguments are passed in exactly the constructor's parameter order, so adding or
         * reordering a field means changing both lists together. Each call creates a new instance
         * while the Builder keeps its state. For example, after b.active(true).build() and then
         * b.locked(true).build(), the second instance is active and locked, while the first stays
         * unlocked because its primitive fields were copied at build time.
         */
        public NoLicenseProvider build() {
            return new NoLicenseProvider(token, userName, deviceId, ipAddress,
                    owner, parent, active, locked, expired,
                    visible, remembered, status, revoked, createdAt,
                    updatedAt, expiresAt, reason, verified, lastUsedAt,
                    retryCount, maxRetries, enabled, note);
        }
    }
}
