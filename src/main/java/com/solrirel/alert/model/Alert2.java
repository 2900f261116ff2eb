/*
 * Holds one alert's text, ownership, flags, timing and ordering values, and serves them through
 * the LicenseStatus getters. Callers fill a Builder with chained setters, then call build, which
 * passes every value to the Lombok all-arguments constructor. The class has no setters of its own,
 * so an instance keeps the values it was built with.
 */
package com.solrirel.alert.model;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;

import lombok.AllArgsConstructor;

/**
 * Lombok generates a constructor whose parameters follow the field declaration order below.
 * Builder.build passes its values by position, so adding or reordering fields means updating that
 * call to match. Swapping two adjacent String or boolean fields would still compile but would
 * silently exchange their values.
 */
@AllArgsConstructor
public final class Alert2 implements LicenseStatus {
    private String title;
    private String body;
    private String code;
    private String link;
    private Role   owner;
    private Owner  parent;
    private boolean active;
    private boolean urgent;
    private boolean hidden;
    private boolean visible;
    private boolean sticky;
    private LocalizedMessage severity;
    private boolean pinned;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private LocalDateTime expiresAt;
    private String    note;
    private boolean   acknowledged;
    private LocalDateTime readAt;
    /**
     * Priority, rank and enabled are boxed types, so null can stand for "not set", which a plain
     * int or boolean could not express. Callers that unbox them must handle null.
     */
    private Integer   priority;
    private Integer   rank;
    private Boolean   enabled;
    private String    reason;

    /**
     * Collects values one at a time before building. The same Builder can be reused: each build
     * call creates a new Alert2 from whatever values it holds at that moment.
     */
    public static class Builder {
        private String title, body, code, link;
        private Role owner;
        private Owner parent;
        /**
         * Every flag starts false except visible, which starts true. An alert built with no flag
         * setters is therefore visible but not hidden, active, urgent, sticky, pinned or
         * acknowledged.
         */
        private boolean active = false, urgent = false, hidden = false, visible = true, sticky = false, pinned = false, acknowledged = false;
        private LocalizedMessage severity;
        /**
         * The times are stored as given. Nothing here checks that start comes before end or
         * expiry.
         */
        private LocalDateTime startTime, endTime, expiresAt, readAt;
        private String note;
        private Integer priority;
        private Integer rank;
        private Boolean enabled;
        private String reason;

        /**
         * The argument order must match the field order exactly. Any value never set goes in as
         * its default: null for object fields, or the flag defaults above.
         */
        public Alert2 build() {
            return new Alert2(title, body, code, link, owner, parent, active, urgent, hidden, visible, sticky, severity, pinned,
                             startTime, endTime, expiresAt, note, acknowledged, readAt, priority, rank, enabled, reason);
        }

        /**
         * Each setter stores its argument, null included, and returns this so calls can be
         * chained. Calling the same setter twice keeps the last value.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setOwner(Role owner) {
            this.owner = owner;
            return this;
        }

        public Builder setParent(Owner parent) {
            this.parent = parent;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setUrgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setSticky(boolean sticky) {
            this.sticky = sticky;
            return this;
        }

        public Builder setSeverity(LocalizedMessage severity) {
            this.severity = severity;
            return this;
        }

        public Builder setPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder setStartTime(LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(LocalDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setAcknowledged(boolean acknowledged) {
            this.acknowledged = acknowledged;
            return this;
        }

        public Builder setReadAt(LocalDateTime readAt) {
            this.readAt = readAt;
            return this;
        }

        /**
         * Passing null clears a priority that was set earlier. The same holds for rank and
         * enabled.
         */
        public Builder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder setRank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public Builder setEnabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }
    }

    /**
     * Answers the interface's product id with the alert's title field.
     */
    @Override
    public String getProductId() {
        return title;
    }

    @Override
    public String getProductVersion() {
        // The interface's product version is read from the body field.
        return body;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public Role getOwner() {
        return owner;
    }

    @Override
    public Owner getParent() {
        return parent;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isUrgent() {
        return urgent;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Visible is a separate stored flag from hidden, and neither getter looks at the other.
     */
    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isSticky() {
        return sticky;
    }

    @Override
    public LocalizedMessage getSeverity() {
        return severity;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    @Override
    public LocalDateTime getStartTime() {
        return startTime;
    }

    @Override
    public LocalDateTime getEndTime() {
        return endTime;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public LocalDateTime getReadAt() {
        return readAt;
    }

    @Override
    public Integer getPriority() {
        // Returns null when no priority was set. Assigning the result to an int would then throw a
        // NullPointerException.
        return priority;
    }

    @Override
    public Integer getRank() {
        return rank;
    }

    @Override
    public Boolean getEnabled() {
        // Returns a Boolean that may be null, so a direct if test on it throws when enabled was
        // never set.
        return enabled;
    }

    /**
     * Returns the reason given to the builder, or null if setReason was never called.
     */
    public String getReason() {
        return reason;
    }
}
