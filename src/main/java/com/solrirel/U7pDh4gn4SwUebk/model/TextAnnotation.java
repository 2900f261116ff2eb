/*
 * Holds the text and display settings of an annotation as a flat value object whose accessors are
 * all getters generated by Lombok, with no setters. The nested Builder gathers values through
 * chained calls and hands them to the Lombok all-args constructor in build(). Builder fields carry
 * their own defaults, so any value not set there reaches the instance as false, true or null.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok orders the generated constructor's parameters by field declaration order. Reordering
 * fields of the same type, such as the String or boolean ones, would still compile but make
 * build() pass values into the wrong fields.
 */
@Getter
@AllArgsConstructor
public final class TextAnnotation implements LicenseStatus {

    private String text;

    private String prefix;

    private String suffix;

    private String unit;

    private Role kind;

    private Owner layout;

    private boolean visible;

    private boolean italic;

    private boolean underline;

    private boolean rotated;

    private boolean wrapped;

    private LocalizedMessage alignment;

    private boolean fixed;
    private LocalDateTime startTime;
    private LocalDateTime endTime;

    private LocalDateTime createdTime;

    private String comment;

    private boolean editable;

    private LocalDateTime updatedTime;

    /**
     * Wrapper types here and in enabled may hold null, unlike the primitive flags, so callers that
     * unbox them need a null check.
     */
    private Integer priority;

    private Integer index;

    private Boolean enabled;

    private String note;

    /**
     * Builder for {@link TextAnnotation} instances.
     */
    public static class Builder {
        private String text;
        private String prefix;
        private String suffix;
        private String unit;
        private Role kind;
        private Owner layout;
        /**
         * Primitive flags default to false here, so an instance built without calling visible(...)
         * is not visible.
         */
        private boolean visible = false;
        private boolean italic = false;
        private boolean underline = false;
        /**
         * Unlike the other flags, rotated starts as true, so rotated(false) must be called
         * explicitly to build an unrotated annotation.
         */
        private boolean rotated = true;
        private boolean wrapped = false;
        private LocalizedMessage alignment;
        private boolean fixed = false;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private LocalDateTime createdTime;
        private String comment;
        private boolean editable = false;
        private LocalDateTime updatedTime;
        private Integer priority;
        private Integer index;
        /**
         * Stays null unless enabled(...) is called, and getEnabled() then returns null rather than
         * false.
         */
        private Boolean enabled;
        private String note;

        /**
         * Each setter stores its argument and returns this to allow chaining. Calling the same
         * setter twice keeps only the last value.
         */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder kind(Role kind) {
            this.kind = kind;
            return this;
        }

        public Builder layout(Owner layout) {
            this.layout = layout;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder italic(boolean italic) {
            this.italic = italic;
            return this;
        }

        public Builder underline(boolean underline) {
            this.underline = underline;
            return this;
        }

        public Builder rotated(boolean rotated) {
            this.rotated = rotated;
            return this;
        }

        public Builder wrapped(boolean wrapped) {
            this.wrapped = wrapped;
            return this;
        }

        public Builder alignment(LocalizedMessage alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder fixed(boolean fixed) {
            this.fixed = fixed;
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

        public Builder createdTime(LocalDateTime createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder updatedTime(LocalDateTime updatedTime) {
            this.updatedTime = updatedTime;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder index(Integer index) {
            this.index = index;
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
         * Arguments go to the constructor positionally in field declaration order. Each call
         * creates a new instance from the builder's current state, so the builder can be changed
         * and reused for further annotations.
         */
        public TextAnnotation build() {
            return new TextAnnotation(text, prefix, suffix, unit,
                    kind, layout, visible, italic, underline,
                    rotated, wrapped, alignment, fixed, startTime,
                    endTime, createdTime, comment, editable, updatedTime,
                    priority, index, enabled, note);
        }
    }
}
