/*
 * Immutable-by-API license record: values are gathered in the nested Builder, passed once through
 * the Lombok all-args constructor, and then only read back through the LicenseStatus getters plus
 * Lombok getters for autoRenew and note. Nothing shown changes a field after construction. Several
 * interface getters map to differently named fields: product id comes from code, product version
 * from name, and validity from enabled. Builder defaults apply only when a setter is not called;
 * each build() call makes a new instance from the builder's current values.
 */
package com.fenvovik;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.AccessLevel;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a public constructor whose parameters follow the field declaration order, so
 * reordering or inserting fields shifts the arguments build() passes. Same-typed neighbours such
 * as the four Strings would then be swapped silently rather than failing to compile.
 */
@AllArgsConstructor
public final class LicenseInfo implements LicenseStatus {

    /**
     * code backs getProductId and name backs getProductVersion, so these names differ from the
     * interface values they supply.
     */
    private String code, name, type, owner;
    private AccessLevel level;
    private Owner parent;
    /**
     * Reported through isValid(), not through any getter named after enabled.
     */
    private boolean enabled;
    private boolean active;
    private boolean visible;
    private boolean editable;
    private boolean hidden;
    private LocalizedMessage kind;
    private boolean expired;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime lastCheckedAt;
    private String description;
    private boolean trial;
    private LocalDateTime trialEndsAt;
    /**
     * maxUsers and gracePeriod are boxed, so null means "not set" and is returned as null by the
     * getters.
     */
    private Integer maxUsers;
    private Integer gracePeriod;
    /**
     * Boxed Boolean keeps three states: null when the builder never set it, otherwise true or
     * false.
     */
    @Getter
    private Boolean autoRenew;
    @Getter
    private String note;

    @Override
    public String getProductId() {
        return code;
    }

    @Override
    public String getProductVersion() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public AccessLevel getLevel() {
        return level;
    }

    @Override
    public Owner getParent() {
        return parent;
    }

    /**
     * Returns the enabled flag unchanged; expired, trial and trialEndsAt are not consulted here,
     * so a record can be valid and expired at once.
     */
    @Override
    public boolean isValid() {
        return enabled;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public LocalizedMessage getKind() {
        return kind;
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    public LocalDateTime getIssuedAt() {
        return issuedAt;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public LocalDateTime getLastCheckedAt() {
        return lastCheckedAt;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isTrial() {
        return trial;
    }

    @Override
    public LocalDateTime getTrialEndsAt() {
        return trialEndsAt;
    }

    @Override
    public Integer getMaxUsers() {
        return maxUsers;
    }

    @Override
    public Integer getGracePeriod() {
        return gracePeriod;
    }

    /**
     * Mutable and not synchronized; each setter stores its argument and returns this for chaining.
     * Reference values such as parent, level and kind are handed to the built record as the same
     * objects.
     */
    public static class Builder {
        private String code, name, type, owner;
        private AccessLevel level;
        private Owner parent;
        /**
         * Booleans default to false, except editable, so a builder with only code and name set
         * yields a record that is invalid, inactive, not visible, not hidden, not expired, not a
         * trial, yet editable.
         */
        private boolean enabled = false;
        private boolean active = false;
        private boolean visible = false;
        /**
         * The only boolean defaulting to true: callers must call setEditable(false) explicitly for
         * read-only records.
         */
        private boolean editable = true;
        private boolean hidden = false;
        private LocalizedMessage kind;
        private boolean expired = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime lastCheckedAt;
        private String description;
        private boolean trial = false;
        private LocalDateTime trialEndsAt;
        private Integer maxUsers;
        private Integer gracePeriod;
        private Boolean autoRenew;
        private String note;

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder setLevel(AccessLevel level) {
            this.level = level;
            return this;
        }

        public Builder setParent(Owner parent) {
            this.parent = parent;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setKind(LocalizedMessage kind) {
            this.kind = kind;
            return this;
        }

        public Builder setExpired(boolean expired) {
            this.expired = expired;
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

        public Builder setLastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setTrial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public Builder setTrialEndsAt(LocalDateTime trialEndsAt) {
            this.trialEndsAt = trialEndsAt;
            return this;
        }

        public Builder setMaxUsers(Integer maxUsers) {
            this.maxUsers = maxUsers;
            return this;
        }

        public Builder setGracePeriod(Integer gracePeriod) {
            this.gracePeriod = gracePeriod;
            return this;
        }

        public Builder setAutoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        /**
         * Arguments must stay in the same order as the field declarations above. The builder
         * remains usable afterwards, so changing a setter and building again produces a second,
         * independent record.
         */
        public LicenseInfo build() {
            return new LicenseInfo(code, name, type, owner,
                    level, parent, enabled, active, visible,
                    editable, hidden, kind, expired,
                    issuedAt, expiresAt, lastCheckedAt, description,
                    trial, trialEndsAt, maxUsers, gracePeriod, autoRenew, note);
        }
    }
}
