package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import java.time.LocalDateTime;

import lombok.Generated;
import lombok.Getter;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.appcontext.Scope;
import com.solrirel.licensing9.LocalizedMessage;

@Getter
public final class ScheduledEvent implements LicenseStatus {
    private String productId;
    private String productVersion;
    private String edition;
    private String label;
    private Scope scope;
    private Owner owner;
    private boolean valid;
    private boolean trial;
    private boolean expired;
    private boolean active;
    private boolean locked;
    private LocalizedMessage message;
    private boolean enabled;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private LocalDateTime renewalTime;
    private String notes;
    private boolean recurring;
    private LocalDateTime nextRun;
    private Integer priority;
    private Integer retries;
    private Boolean notify;
    private String description;

    @Generated
    public ScheduledEvent(String productId, String productVersion, String edition, String label,
                          Scope scope, Owner owner,
                          boolean valid, boolean trial, boolean expired, boolean active, boolean locked,
                          LocalizedMessage message, boolean enabled,
                          LocalDateTime startTime, LocalDateTime endTime, LocalDateTime renewalTime,
                          String notes, boolean isRecurring, LocalDateTime nextRun,
                          Integer priority, Integer retries, Boolean notify, String description) {
        this.productId = productId;
        this.productVersion = productVersion;
        this.edition = edition;
        this.label = label;
        this.scope = scope;
        this.owner = owner;
        this.valid = valid;
        this.trial = trial;
        this.expired = expired;
        this.active = active;
        this.locked = locked;
        this.message = message;
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewalTime = renewalTime;
        this.notes = notes;
        this.recurring = isRecurring;
        this.nextRun = nextRun;
        this.priority = priority;
        this.retries = retries;
        this.notify = notify;
        this.description = description;
    }

    /**
     * Builder pattern to construct ScheduledEvent instances.
     * Handles optional fields and provides defaults.
     */
    public static class Builder {
        private String productId;
        private String productVersion;
        private String edition;
        private String label;
        private Scope scope;
        private Owner owner;
        private boolean valid = false;
        private boolean trial = false;
        private boolean expired = false;
        private boolean active = true;
        private boolean locked = false;
        private LocalizedMessage message;
        private boolean enabled = false;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private LocalDateTime renewalTime;
        private String notes;
        private boolean recurring = false;
        private LocalDateTime nextRun;
        private Integer priority;
        private Integer retries;
        private Boolean notify;
        private String description;

        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder productVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public Builder edition(String edition) {
            this.edition = edition;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder scope(Scope scope) {
            this.scope = scope;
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

        public Builder expired(boolean expired) {
            this.expired = expired;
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

        public Builder message(LocalizedMessage message) {
            this.message = message;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder startTime(LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(LocalDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder renewalTime(LocalDateTime renewalTime) {
            this.renewalTime = renewalTime;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder recurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder nextRun(LocalDateTime nextRun) {
            this.nextRun = nextRun;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder retries(Integer retries) {
            this.retries = retries;
            return this;
        }

        public Builder notify(Boolean notify) {
            this.notify = notify;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public ScheduledEvent build() {
            return new ScheduledEvent(productId, productVersion, edition, label, scope, owner,
                    valid, trial, expired, active, locked, message, enabled,
                    startTime, endTime, renewalTime, notes, recurring, nextRun,
                    priority, retries, notify, description);
        }
    }
}
