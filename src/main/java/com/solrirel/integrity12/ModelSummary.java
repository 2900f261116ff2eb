/*
 * Holds a flat summary record of a model entry and exposes it through the LicenseStatus type.
 * Lombok generates one getter per field and a constructor that takes all 23 fields in declaration
 * order. The nested Builder keeps its own copy of each field with defaults, and build() forwards
 * them positionally to that constructor. No setters are generated, so a summary's field values are
 * fixed once it is built.
 */
package com.solrirel.integrity12;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Config;
import com.solrirel.account.role.Task;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Only getters are generated here; the all-args constructor's parameter order is the field order
 * below, which build() depends on.
 */
@Getter
@AllArgsConstructor
public final class ModelSummary implements LicenseStatus {

    private String id;
    private String name;
    private String code;
    private String path;
    private Task task;
    private Config config;
    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean valid;
    private boolean hidden;
    private LocalizedMessage target;
    private boolean active;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean deleted;
    private LocalDateTime lastRunAt;
    /**
     * The wrapper types Integer and Boolean let priority, count and flagged stay null to mean
     * unset, which the primitive flags above cannot express.
     */
    private Integer priority;
    private Integer count;
    private Boolean flagged;
    private String comment;

    // Fluent builder; unlike the other flags, valid starts as true.
    public static class Builder {
        /**
         * Reference fields left unset stay null, so a summary built with no calls has null id,
         * name, dates and the rest.
         */
        private String id;
        private String name;
        private String code;
        private String path;
        private Task task;
        private Config config;
        /**
         * Primitive flags start false explicitly; with valid as the one exception, an untouched
         * builder yields a summary that is valid but not enabled, visible, locked, hidden, active
         * or deleted.
         */
        private boolean enabled = false;
        private boolean visible = false;
        private boolean locked = false;
        private boolean valid = true;
        private boolean hidden = false;
        private LocalizedMessage target;
        private boolean active = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean deleted = false;
        private LocalDateTime lastRunAt;
        private Integer priority;
        private Integer count;
        /**
         * Left unset, flagged stays null rather than false, unlike the primitive flags.
         */
        private Boolean flagged;
        private String comment;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder task(Task task) {
            this.task = task;
            return this;
        }

        public Builder config(Config config) {
            this.config = config;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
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

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder target(LocalizedMessage target) {
            this.target = target;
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

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder deleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder lastRunAt(LocalDateTime lastRunAt) {
            this.lastRunAt = lastRunAt;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder count(Integer count) {
            this.count = count;
            return this;
        }

        public Builder flagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Arguments are passed by position, so reordering the fields in ModelSummary, or swapping
         * two of the same type such as enabled and visible, would compile yet assign values to the
         * wrong fields. Each call returns a new instance, and later builder calls do not alter
         * summaries already built.
         */
        public ModelSummary build() {
            return new ModelSummary(id, name, code, path,
                    task, config, enabled, visible, locked,
                    valid, hidden, target, active, createdAt,
                    updatedAt, expiresAt, note, deleted, lastRunAt,
                    priority, count, flagged, comment);
        }
    }
}
