/*
 * Holds one job entry: product id and version, owning role, algorithm, state flags, timestamps,
 * ordering values and free text. Lombok generates a getter for each field and a constructor taking
 * every field in declaration order. There are no setters, so values are fixed once constructed.
 * The nested Builder collects values through chained calls and passes them to that constructor in
 * build.
 */
package com.solrirel.calculation.task;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Algorithm;
import com.solrirel.account.role.Role;
import com.solrirel.licensing9.LocalizedMessage;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class JobItem implements LicenseStatus {
    /**
     * Product id, version, description and unit are plain strings that may be null if the Builder
     * never sets them.
     */
    private String productId;
    private String productVersion;
    private String description;
    private String unit;
    private Role parent;
    private Algorithm algorithm;
    /**
     * These state flags come straight from the builder or constructor; no method here derives or
     * checks them.
     */
    private boolean valid;
    private boolean visible;
    private boolean required;
    private boolean enabled;
    private boolean hidden;
    private LocalizedMessage owner;
    private boolean fixed;

    /**
     * The timestamps are stored as given; nothing here orders them or requires startedAt to
     * precede finishedAt.
     */
    private LocalDateTime createdAt;
    private LocalDateTime startedAt;
    private LocalDateTime finishedAt;
    private String note;

    private boolean updated;
    private LocalDateTime updatedAt;
    /**
     * Wrapper types let order, level and flag be null, which is distinct from zero or false.
     */
    private Integer order;
    private Integer level;
    private Boolean flag;
    @Getter
    private String comment;

    // Fluent builder; "enabled" defaults to true, the other flags to false.
    public static class Builder {
        /**
         * Reference fields left unset stay null when build is called.
         */
        private String productId;
        private String productVersion;
        private String description;
        private String unit;
        private Role parent;
        private Algorithm algorithm;
        private boolean valid = false;
        private boolean visible = false;
        private boolean required = false;
        private boolean enabled = true;
        private boolean hidden = false;
        private LocalizedMessage owner;
        private boolean fixed = false;
        private LocalDateTime createdAt;
        private LocalDateTime startedAt;
        private LocalDateTime finishedAt;
        private String note;
        private boolean updated = false;
        private LocalDateTime updatedAt;
        private Integer order;
        private Integer level;
        private Boolean flag;
        private String comment;

        /**
         * Each setter overwrites the previous value, so the last call wins, and returns the same
         * Builder so calls can be chained.
         */
        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder productVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder parent(Role parent) {
            this.parent = parent;
            return this;
        }

        public Builder algorithm(Algorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder owner(LocalizedMessage owner) {
            this.owner = owner;
            return this;
        }

        public Builder fixed(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        public Builder createdAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder startedAt(LocalDateTime startedAt) {
            this.startedAt = startedAt;
            return this;
        }

        public Builder finishedAt(LocalDateTime finishedAt) {
            this.finishedAt = finishedAt;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder updated(boolean updated) {
            this.updated = updated;
            return this;
        }

        public Builder updatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder order(Integer order) {
            this.order = order;
            return this;
        }

        public Builder level(Integer level) {
            this.level = level;
            return this;
        }

        public Builder flag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Arguments must follow JobItem's field order exactly. Several adjacent parameters share a
         * type (booleans, Strings, LocalDateTimes), so reordering fields would still compile but
         * silently swap values. A Builder can call build repeatedly; each call creates a separate
         * JobItem that holds the same referenced objects.
         */
        public JobItem build() {
            return new JobItem(productId, productVersion, description, unit,
                    parent, algorithm, valid, visible, required,
                    enabled, hidden, owner, fixed, createdAt,
                    startedAt, finishedAt, note, updated, updatedAt,
                    order, level, flag, comment);
        }
    }
}
