/*
 * Task2 holds one license-status record of twenty-three values, read through generated getters and
 * created either by the generated constructor or through the nested Builder. The Builder collects
 * values through chained setters, and build then passes all of them, by position, to that
 * constructor. Task2 declares no setters, so its values are fixed when it is constructed.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.RoleStatus;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates one getter per field and a public constructor that takes every field in
 * declaration order, and build depends on that order.
 */
@Getter
@AllArgsConstructor
public final class Task2 implements LicenseStatus {
    private String code;
    private String title;
    private String label;
    private String description;
    private RoleStatus status;
    private Owner parent;
    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean active;
    private boolean deleted;
    private LocalizedMessage kind;
    private boolean urgent;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String owner;
    private boolean pinned;
    private LocalDateTime dueAt;
    /**
     * priority, rank and flag are boxed, so null can mean a value that was never set, unlike the
     * primitive booleans, which default to false.
     */
    private Integer priority;
    private Integer rank;
    private Boolean flag;
    private String note;

    /**
     * The Builder is static, so new Task2.Builder() works without an existing Task2. One Builder
     * can call build more than once, and each call makes a new Task2 from its current values.
     * Object values such as parent and kind are passed by reference.
     */
    public static class Builder {
        private String code;
        private String title;
        private String label;
        private String description;
        private RoleStatus status;
        private Owner parent;
        private boolean enabled = false;
        private boolean visible = false;
        private boolean locked = false;
        /**
         * active is the only flag that starts true. Every other boolean starts false, and every
         * object field stays null unless its setter is called.
         */
        private boolean active = true;
        private boolean deleted = false;
        private LocalizedMessage kind;
        private boolean urgent = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String owner;
        private boolean pinned = false;
        private LocalDateTime dueAt;
        private Integer priority;
        private Integer rank;
        private Boolean flag;
        private String note;

        /**
         * Each setter stores its argument as given, without checks, and returns this so calls can
         * be chained, e.g. new Task2.Builder().setCode(c).setActive(false).build().
         */
        public Builder setCode(String s) { this.code = s; return this; }
        public Builder setTitle(String s) { this.title = s; return this; }
        public Builder setLabel(String s) { this.label = s; return this; }
        public Builder setDescription(String s) { this.description = s; return this; }
        public Builder setStatus(RoleStatus s) { this.status = s; return this; }
        public Builder setParent(Owner p) { this.parent = p; return this; }

        public Builder setEnabled(boolean b) { this.enabled = b; return this; }
        public Builder setVisible(boolean b) { this.visible = b; return this; }
        public Builder setLocked(boolean b) { this.locked = b; return this; }
        public Builder setActive(boolean b) { this.active = b; return this; }
        public Builder setDeleted(boolean b) { this.deleted = b; return this; }

        public Builder setKind(LocalizedMessage k) { this.kind = k; return this; }
        public Builder setUrgent(boolean b) { this.urgent = b; return this; }

        public Builder setCreatedAt(LocalDateTime t) { this.createdAt = t; return this; }
        public Builder setUpdatedAt(LocalDateTime t) { this.updatedAt = t; return this; }
        public Builder setExpiresAt(LocalDateTime t) { this.expiresAt = t; return this; }

        public Builder setOwner(String s) { this.owner = s; return this; }
        public Builder setPinned(boolean b) { this.pinned = b; return this; }
        public Builder setDueAt(LocalDateTime t) { this.dueAt = t; return this; }

        public Builder setPriority(Integer p) { this.priority = p; return this; }
        public Builder setRank(Integer r) { this.rank = r; return this; }
        public Builder setFlag(Boolean f) { this.flag = f; return this; }

        public Builder setNote(String n) { this.note = n; return this; }


        public Task2 build() {
            // Arguments are positional and must follow the field order of Task2. Swapping two
            // neighbours of the same type, such as enabled and visible or createdAt and updatedAt,
            // would still compile but store each value in the other field.
            return new Task2(
                    code, title, label, description,
                    status, parent,
                    enabled, visible, locked, active, deleted,
                    kind, urgent,
                    createdAt, updatedAt, expiresAt,
                    owner, pinned,
                    dueAt, priority, rank, flag,
                    note
            );
        }
    }
}
