package com.solrirel.jarverify;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.model.ScanKind;

import lombok.Getter;

public final class ScanEntry implements LicenseStatus {
    @Getter private  String name;
    @Getter private  String title;
    @Getter private  String url;
    @Getter private  String path;
    @Getter private ScanKind kind;
    @Getter private Owner parent;

    @Getter private  boolean enabled;
    @Getter private  boolean visible;
    @Getter private  boolean locked;
    @Getter private  boolean active;
    @Getter private  boolean recursive;

    @Getter private LocalizedMessage mode;
    @Getter private  boolean autoStart;
    @Getter private LocalDateTime createdAt;
    @Getter private LocalDateTime updatedAt;
    @Getter private LocalDateTime expiresAt;
    @Getter private  String note;
    @Getter private  boolean pinned;
    @Getter private LocalDateTime lastRun;
    @Getter private Integer priority;
    @Getter private Integer retries;
    @Getter private Boolean flag;
    @Getter private  String tag;

    public static class Builder {

        private String name;
        private String title;
        private String url;
        private String path;
        private ScanKind kind;
        private Owner parent;

        private boolean enabled= false;
        private boolean visible= false;
        private boolean locked= false;
        private boolean active= true;
        private boolean recursive= false;

        private LocalizedMessage mode;
        private boolean autoStart= false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime lastRun;
        private Integer priority;
        private Integer retries;
        private Boolean flag;
        private String tag;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setKind(ScanKind kind) {
            this.kind = kind;
            return this;
        }

        public Builder setParent(Owner owner) {
            this.parent = owner;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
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

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setRecursive(boolean recursive) {
            this.recursive = recursive;
            return this;
        }

        public Builder setMode(LocalizedMessage mode) {
            this.mode = mode;
            return this;
        }

        public Builder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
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

        public Builder setLastRun(LocalDateTime lastRun) {
            this.lastRun = lastRun;
            return this;
        }

        public Builder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder setRetries(Integer retries) {
            this.retries = retries;
            return this;
        }

        public Builder setFlag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ScanEntry build() {
            return new ScanEntry(
                    name, title, url, path, kind, parent,
                    enabled, visible, locked, active, recursive,
                    mode, autoStart, createdAt, updatedAt, expiresAt,
                    note, pinned, lastRun, priority, retries,
                    flag, tag
            );
        }
    }

    public ScanEntry(String name, String title, String url, String path,
                  ScanKind kind, Owner parent, boolean enabled, boolean visible,
                  boolean locked, boolean active, boolean recursive,
                  LocalizedMessage mode, boolean autoStart, LocalDateTime createdAt,
                  LocalDateTime updatedAt, LocalDateTime expiresAt, String note,
                  boolean pinned, LocalDateTime lastRun, Integer priority,
                  Integer retries, Boolean flag, String tag) {

        this.name = name;
        this.title = title;
        this.url = url;
        this.path = path;
        this.kind = kind;
        this.parent = parent;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.active = active;
        this.recursive = recursive;
        this.mode = mode;
        this.autoStart = autoStart;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.pinned = pinned;
        this.lastRun = lastRun;
        this.priority = priority;
        this.retries = retries;
        this.flag = flag;
        this.tag = tag;
    }

}
