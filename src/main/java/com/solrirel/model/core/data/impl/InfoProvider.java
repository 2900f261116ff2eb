/*
 * Holds one license status record as a set of values fixed at construction, plus a Builder for
 * assembling it. Callers either pass all 23 values to the constructor in order, or chain the
 * Builder's setters and call build(), which forwards the collected values to that same
 * constructor. Lombok's @Getter generates a read accessor for every field, and no code here
 * reassigns a field after construction.
 */
package com.solrirel.model.core.data.impl;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.api.model.Provider;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.Getter;

/**
 * Lombok generates isX() getters for the primitive boolean fields and getX() getters for the rest,
 * including the boxed Boolean flag.
 */
@Getter
public final class InfoProvider implements LicenseStatus {

    /**
     * Every field is written only by the constructor, so an instance keeps the values it was built
     * with.
     */
    private String alias;
    private String host;
    private String region;
    private String token;
    private Provider provider;
    private Owner owner;

    /**
     * These primitives cannot be null; when the Builder is used and a setter is never called, they
     * fall back to the Builder's defaults.
     */
    private boolean enabled;
    private boolean paused;
    private boolean archived;
    private boolean visible;
    private boolean locked;

    private LocalizedMessage level;

    private boolean deleted;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean pinned;
    private LocalDateTime scheduledAt;
    /**
     * The boxed Integer and Boolean fields may hold null to mean "not set"; unboxing the getter's
     * result into int or boolean would then throw NullPointerException.
     */
    private Integer priority;
    private Integer weight;
    private Boolean flag;
    private String comment;

    /**
     * The arguments are positional, and many neighbours share a type (four Strings, five
     * booleans), so swapping two of them compiles without error and silently stores values in the
     * wrong fields.
     */
    public InfoProvider(
            String alias
            , String host
            , String region
            , String token
            , Provider provider
            , Owner owner
            , boolean enabled
            , boolean paused
            , boolean archived
            , boolean visible
            , boolean locked
            , LocalizedMessage level
            , boolean deleted
            , LocalDateTime createdAt
            , LocalDateTime updatedAt
            , LocalDateTime expiresAt
            , String note, boolean pinned
            , LocalDateTime scheduledAt, Integer priority, Integer weight, Boolean flag, String comment) {
        // Each argument is stored as given, with no null check or validation, so a null alias or
        // owner reaches the getters unchanged.
        this.alias = alias;
        this.host = host;
        this.region = region;
        this.token = token;
        this.provider = provider;
        this.owner = owner;
        this.enabled = enabled;
        this.paused = paused;
        this.archived = archived;
        this.visible = visible;
        this.locked = locked;
        this.level = level;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.pinned = pinned;
        this.scheduledAt = scheduledAt;
        this.priority = priority;
        this.weight = weight;
        this.flag = flag;
        this.comment = comment;
    }

    /**
     * Mutable collector whose setters each return this, so calls can be chained in any order
     * before build().
     */
    public static class Builder {

        private String alias;
        private String host;
        private String region;
        private String token;
        private Provider provider;
        private Owner owner;
        /**
         * Omitting a setter leaves the default: every flag is false except visible, so new
         * Builder().build() yields an object with isVisible() true and isEnabled() false.
         */
        private boolean enabled = false;
        private boolean paused = false;
        private boolean archived = false;
        private boolean visible = true;
        private boolean locked = false;
        /**
         * Reference fields that are never set stay null, and build() passes that null through.
         */
        private LocalizedMessage level;
        private boolean deleted = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime scheduledAt;
        private Integer priority;
        private Integer weight;
        private Boolean flag;
        private String comment;

        /**
         * Each setter overwrites the previous value, so after setAlias("a").setAlias("b") the
         * alias is "b"; null is accepted.
         */
        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setProvider(Provider provider) {
            this.provider = provider;
            return this;
        }

        public Builder setOwner(Owner owner) {
            this.owner = owner;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setPaused(boolean paused) {
            this.paused = paused;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        /**
         * The level is a LocalizedMessage rather than a number or enum, and it is stored as given.
         */
        public Builder setLevel(LocalizedMessage level) {
            this.level = level;
            return this;
        }

        public Builder setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder setCreatedAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder setUpdatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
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

        public Builder setPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder setScheduledAt(LocalDateTime scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        /**
         * Passing null here, or never calling this setter, leaves priority null in the built
         * object.
         */
        public Builder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder setWeight(Integer weight) {
            this.weight = weight;
            return this;
        }

        public Builder setFlag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Every call creates a new InfoProvider from the Builder's current values, so one Builder
         * can be changed and built again without affecting objects already built.
         */
        public InfoProvider build() {
            // The argument order must match the constructor's parameter list exactly; because of
            // the repeated types, the compiler cannot catch a misplaced argument.
            return new InfoProvider(
                    alias
                    , host
                    , region
                    , token
                    , provider
                    , owner
                    , enabled
                    , paused
                    , archived
                    , visible
                    , locked
                    , level
                    , deleted
                    , createdAt
                    , updatedAt
                    , expiresAt
                    , note
                    , pinned
                    , scheduledAt
                    , priority
                    , weight
                    , flag
                    , comment
            );
        }

    }

}
