/*
 * Holds one set of parse options, such as text markers, mode, handler, flags and format, together
 * with ownership, lock and timestamp data. It implements LicenseStatus, and Lombok generates
 * read-only getters for every field. Instances come from the Lombok all-arguments constructor,
 * either directly or through the nested Builder. Each Builder setter stores one value and returns
 * the builder, so calls chain, and build() hands every field to that constructor in declaration
 * order.
 */
package com.solrirel.client;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Mode;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok names the getters of primitive boolean fields isX, for example isEnabled(). The wrapper
 * Boolean field optional gets getOptional() instead. No setters are generated, so fields change
 * only through the constructor.
 */
@Getter
@AllArgsConstructor
public final class ParseSettings implements LicenseStatus {
    private String prefix;
    private String suffix;
    private String header;
    private String footer;
    private Mode mode;
    private Owner handler;
    private boolean enabled;
    private boolean strict;
    private boolean ignoreCase;
    private boolean quoted;
    private boolean verbose;
    private LocalizedMessage format;
    private boolean cached;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String owner;
    private boolean locked;
    private LocalDateTime lockedAt;
    /**
     * retries, limit and optional are wrapper types and can hold null, unlike the primitive flags
     * above. Callers that unbox their getters must check for null first or risk a
     * NullPointerException.
     */
    private Integer retries;
    private Integer limit;
    private Boolean optional;
    private String note;

    /**
     * The Builder starts every reference field at null and lets callers set only what they need.
     * Calling the constructor directly gives no defaults at all.
     */
    public static class Builder {
        private String prefix;
        private String suffix;
        private String header;
        private String footer;
        private Mode mode;
        private Owner handler;
        private boolean enabled = false;
        private boolean strict = false;
        private boolean ignoreCase = false;
        /**
         * quoted is the one flag that starts as true. A build() without a quoted(...) call
         * therefore yields quoted set, while every other flag stays false.
         */
        private boolean quoted = true;
        private boolean verbose = false;
        private LocalizedMessage format;
        private boolean cached = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String owner;
        private boolean locked = false;
        private LocalDateTime lockedAt;
        private Integer retries;
        private Integer limit;
        private Boolean optional;
        private String note;

        /**
         * The setters do no validation and accept null. Calling one twice keeps the last value.
         */
        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder header(String header) {
            this.header = header;
            return this;
        }

        public Builder footer(String footer) {
            this.footer = footer;
            return this;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder handler(Owner handler) {
            this.handler = handler;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder strict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder ignoreCase(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            return this;
        }

        public Builder quoted(boolean quoted) {
            this.quoted = quoted;
            return this;
        }

        public Builder verbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public Builder format(LocalizedMessage format) {
            this.format = format;
            return this;
        }

        public Builder cached(boolean cached) {
            this.cached = cached;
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

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder lockedAt(LocalDateTime lockedAt) {
            this.lockedAt = lockedAt;
            return this;
        }

        public Builder retries(Integer retries) {
            this.retries = retries;
            return this;
        }

        public Builder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public Builder optional(Boolean optional) {
            this.optional = optional;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        /**
         * The argument order must match the field declaration order, because that is the parameter
         * order of the Lombok constructor. Neighbouring arguments of the same type would still
         * compile if swapped, but they would silently land in the wrong fields. Each call creates
         * a new instance, so the builder can be reused.
         */
        public ParseSettings build() {
            return new ParseSettings(prefix, suffix, header, footer,
                    mode, handler, enabled, strict, ignoreCase,
                    quoted, verbose, format, cached, createdAt,
                    updatedAt, expiresAt, owner, locked, lockedAt,
                    retries, limit, optional, note);
        }
    }
}
