/*
 * Holds a fixed set of license status values, read through getters generated by Lombok's @Getter,
 * with no setters in the class. A Task2 is created either through the constructor, which takes all
 * twenty-three values in a fixed order, or through the nested Builder. The Builder collects values
 * one chained call at a time, and build passes them to that constructor in the same order. Builder
 * fields that are never set keep their defaults: null for object fields, false for most booleans,
 * and true for required.
 */
package com.solrirel.codesign;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.model.Category;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.Getter;

/**
 * Lombok generates getCode-style getters for the object fields and isActive-style getters for the
 * primitive booleans; the wrapper Boolean flagged gets getFlagged, which may return null.
 */
@Getter
public final class Task2 implements LicenseStatus {
    private String code;
    private String name;
    private String label;
    private String description;
    private Category category;
    private Owner parent;
    private boolean active;
    private boolean visible;
    private boolean enabled;
    private boolean required;
    private boolean deleted;
    private LocalizedMessage status;
    private boolean archived;
    private java.time.LocalDateTime createdAt;
    private java.time.LocalDateTime updatedAt;
    private java.time.LocalDateTime expiresAt;
    private String notes;
    private boolean locked;
    private java.time.LocalDateTime lastAccessedAt;
    /**
     * Unlike the primitive booleans, priority, rank and flagged are wrapper types and can hold
     * null when never given a value.
     */
    private Integer priority;
    private Integer rank;
    private Boolean flagged;
    private String comment;

    /**
     * Arguments map to fields purely by position, with no null or range checks. Several neighbours
     * share a type (the run of booleans, the three consecutive timestamps, the String fields), so
     * two swapped arguments still compile and silently land in the wrong fields.
     */
    public Task2(String code, String name, String label, String description,
            Category category,
            Owner parent, boolean active,
            boolean visible, boolean enabled, boolean required, boolean deleted,
            LocalizedMessage status, boolean archived,
            java.time.LocalDateTime createdAt, java.time.LocalDateTime updatedAt, java.time.LocalDateTime expiresAt, String notes,
            boolean locked, java.time.LocalDateTime lastAccessedAt, Integer priority, Integer rank, Boolean flagged,
            String comment) {
        this.code = code;
        this.name = name;
        this.label = label;
        this.description = description;
        this.category = category;
        this.parent = parent;
        this.active = active;
        this.visible = visible;
        this.enabled = enabled;
        this.required = required;
        this.deleted = deleted;
        this.status = status;
        this.archived = archived;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.notes = notes;
        this.locked = locked;
        this.lastAccessedAt = lastAccessedAt;
        this.priority = priority;
        this.rank = rank;
        this.flagged = flagged;
        this.comment = comment;
    }

    /**
     * A Builder instance is mutable and can be reused. Each build call makes a new Task2 from the
     * values held at that moment, and later setter calls leave previously built objects unchanged.
     */
    public static class Builder {
        private String code;
        private String name;
        private String label;
        private String description;
        private Category category;
        private Owner parent;
        private boolean active = false; // Default: false
        private boolean visible = false; // Default: false
        private boolean enabled = false; // Default: false
        /**
         * Unlike the other boolean defaults, required starts as true, so a Task2 built without
         * calling required(...) reports itself as required.
         */
        private boolean required = true; // Default: true
        private boolean deleted = false; // Default: false
        private LocalizedMessage status;
        private boolean archived = false; // Default: false
        private java.time.LocalDateTime createdAt;
        private java.time.LocalDateTime updatedAt;
        private java.time.LocalDateTime expiresAt;
        private String notes;
        private boolean locked = false; // Default: false
        private java.time.LocalDateTime lastAccessedAt;
        /**
         * Left null unless set; build passes the null through to the constructor unchanged.
         */
        private Integer priority;
        private Integer rank;
        private Boolean flagged;
        private String comment;

        /**
         * Each setter overwrites the stored value, so the last call for a field wins. It returns
         * the same builder so calls can be chained, and none of the setters validates its input.
         */
        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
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

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public Builder deleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder status(LocalizedMessage status) {
            this.status = status;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder createdAt(java.time.LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(java.time.LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder expiresAt(java.time.LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder lastAccessedAt(java.time.LocalDateTime lastAccessedAt) {
            this.lastAccessedAt = lastAccessedAt;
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

        public Builder flagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Arguments follow the constructor's parameter order, so a new field has to be added to
         * Task2, the Builder and this call at matching positions. For example, new
         * Task2.Builder().code("A").build() yields code "A" and required true, with every other
         * boolean false and every other field null.
         */
        public Task2 build() {
            return new Task2(this.code, this.name, this.label,
                    this.description, this.category, this.parent, this.active, this.visible, this.enabled, this.required,
                    this.deleted, this.status, this.archived,
                    this.createdAt, this.updatedAt, this.expiresAt, this.notes,
                    this.locked, this.lastAccessedAt,
                    this.priority, this.rank, this.flagged, this.comment);
        }
    }
}
