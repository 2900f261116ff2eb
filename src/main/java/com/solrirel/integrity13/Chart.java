/*
 * Holds one set of license status values and exposes them through the LicenseStatus interface,
 * with a nested Builder as the usual way to assemble one. Builder collects values through chained
 * setters that each return the same builder, and build() passes them positionally into the
 * constructor, which copies each argument into the matching field. The getters then return those
 * fields unchanged, with no validation or derivation. Several getters answer under different names
 * than their fields, so the pairing in the getter bodies, not the names, decides what callers see.
 */
package com.solrirel.integrity13;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Category;
import com.solrirel.account.role.Owner;

public final class Chart implements LicenseStatus {

    /**
     * name, code, key and token are returned by getProductId, getProductVersion, getKey and
     * getToken respectively.
     */
    private String name, code, key, token;

    private Category category;
    private Owner parent;

    /**
     * enabled backs isValid; the other flags here back the is-getters of the same name.
     */
    private boolean enabled, trial, expired, visible, locked;
    private LocalizedMessage linked;
    private boolean active;

    private LocalDateTime createdAt, updatedAt, expiresAt;

    private String description;
    private boolean flagged;
    private LocalDateTime lastUsedAt;
    /**
     * priority, rank and approved are boxed, so they hold null whenever the builder never set
     * them, and callers that unbox them would get a NullPointerException.
     */
    private Integer priority, rank;
    private Boolean approved;
    private String notes;

    /**
     * Parameter order must match the argument order in Builder.build(); since many neighbours
     * share a type (four Strings, then five booleans in a row), a swapped pair would still compile
     * and silently put values in the wrong fields.
     */
    public Chart(String name, String code, String key, String token,
        Category category,
        Owner parent,
        boolean enabled, boolean trial, boolean expired, boolean visible, boolean locked,
        LocalizedMessage linked,
        boolean active,
        LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt,
        String description,
        boolean flagged,
        LocalDateTime lastUsedAt,
        Integer priority, Integer rank,
        Boolean approved, String notes) {
        this.name = name;
        this.code = code;
        this.key = key;
        this.token = token;
        this.category = category;
        this.parent = parent;
        this.enabled = enabled;
        this.trial = trial;
        this.expired = expired;
        this.visible = visible;
        this.locked = locked;
        this.linked = linked;
        this.active = active;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.description = description;
        this.flagged = flagged;
        this.lastUsedAt = lastUsedAt;
        this.priority = priority;
        this.rank = rank;
        this.approved = approved;
        this.notes = notes;
    }

    @Override
    public String getProductId() {
        // The product id is taken from the name field, so a chart built with name("") reports an
        // empty id.
        return name;
    }

    @Override
    public String getProductVersion() {
        // The product version comes from the code field.
        return code;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public Category getCategory() {
        return category;
    }

    @Override
    public Owner getParent() {
        return parent;
    }

    @Override
    public boolean isValid() {
        // Validity is the enabled flag exactly as given; it is not derived from expired, expiresAt
        // or locked.
        return enabled;
    }

    @Override
    public boolean isTrial() {
        return trial;
    }

    @Override
    public boolean isExpired() {
        // Returned as stored; it is not computed by comparing expiresAt with the current time.
        return expired;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public LocalizedMessage getLinked() {
        return linked;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public LocalDateTime getLastUsedAt() {
        return lastUsedAt;
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

    @Override
    public Integer getRank() {
        return rank;
    }

    @Override
    public Boolean getApproved() {
        return approved;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Any setter left uncalled leaves its field at the default shown below, which is null for
     * every object field. build() reads the current fields without resetting them, so a reused
     * builder keeps all earlier settings for the next chart.
     */
    public static class Builder {
        private String name;
        private String code;
        private String key;
        private String token;
        private Category category;
        private Owner parent;
        private boolean enabled = false;
        private boolean trial = false;
        private boolean expired = false;
        /**
         * visible is the only flag that defaults to true; every other boolean flag defaults to
         * false.
         */
        private boolean visible = true;
        private boolean locked = false;
        private LocalizedMessage linked;
        private boolean active = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String description;
        private boolean flagged = false;
        private LocalDateTime lastUsedAt;
        private Integer priority;
        private Integer rank;
        private Boolean approved;
        private String notes;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder parent(Owner parent) {
            this.parent = parent;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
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

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder linked(LocalizedMessage linked) {
            this.linked = linked;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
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

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder flagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder lastUsedAt(LocalDateTime lastUsedAt) {
            this.lastUsedAt = lastUsedAt;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder rank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public Builder approved(Boolean approved) {
            this.approved = approved;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        /**
         * Each call creates a new Chart from the builder's current values, so two calls with no
         * setter in between give two separate charts with equal contents.
         */
        public Chart build() {
            return new Chart(name, code, key, token,
                category, parent, enabled, trial, expired,
                visible, locked, linked, active, createdAt,
                updatedAt, expiresAt, description, flagged, lastUsedAt,
                priority, rank, approved, notes);
        }
    }

}
