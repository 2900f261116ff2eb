package com.solrirel.app.crypto;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.model.Status;
import lombok.Generated;

public final class LicenseItem implements LicenseStatus {

    private String name;
    private String title;
    private String category;
    private String owner;
    private Status status;
    private Owner schedule;
    private boolean active;
    private boolean visible;
    private boolean locked;
    private boolean enabled;
    private boolean archived;
    private LocalizedMessage kind;
    private boolean recurring;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean deleted;
    private LocalDateTime dueAt;
    private Integer order;
    private Integer limit;
    private Boolean rank;
    private String extra;

    @Generated
    public LicenseItem(String name, String title, String category, String owner,
            Status status,
            Owner schedule, boolean active,
            boolean visible, boolean locked, boolean enabled, boolean archived,
            LocalizedMessage kind, boolean recurring,
            LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt, String note,
            boolean deleted, LocalDateTime dueAt, Integer order, Integer limit, Boolean rank,
            String extra) {
        this.name = name;
        this.title = title;
        this.category = category;
        this.owner = owner;
        this.status = status;
        this.schedule = schedule;
        this.active = active;
        this.visible = visible;
        this.locked = locked;
        this.enabled = enabled;
        this.archived = archived;
        this.kind = kind;
        this.recurring = recurring;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.deleted = deleted;
        this.dueAt = dueAt;
        this.order = order;
        this.limit = limit;
        this.rank = rank;
        this.extra = extra;
    }

    @Override
    @Generated
    public String getProductId() {
        return this.name;
    }

    @Override
    @Generated
    public String getProductVersion() {
        return this.title;
    }

    @Override
    @Generated
    public String getCategory() {
        return this.category;
    }

    @Override
    @Generated
    public String getOwner() {
        return this.owner;
    }

    @Override
    @Generated
    public Status getStatus() {
        return this.status;
    }

    @Override
    @Generated
    public Owner getSchedule() {
        return this.schedule;
    }

    @Override
    @Generated
    public boolean isValid() {
        return this.active;
    }

    @Override
    @Generated
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    @Generated
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    @Generated
    public boolean isArchived() {
        return this.archived;
    }

    @Override
    @Generated
    public LocalizedMessage getKind() {
        return this.kind;
    }

    @Override
    @Generated
    public boolean isRecurring() {
        return this.recurring;
    }

    @Override
    @Generated
    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    @Override
    @Generated
    public LocalDateTime getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    @Generated
    public LocalDateTime getExpiresAt() {
        return this.expiresAt;
    }

    @Override
    @Generated
    public String getNote() {
        return this.note;
    }

    @Override
    @Generated
    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    @Generated
    public LocalDateTime getDueAt() {
        return this.dueAt;
    }

    @Override
    @Generated
    public Integer getOrder() {
        return this.order;
    }

    @Override
    @Generated
    public Integer getLimit() {
        return this.limit;
    }

    @Override
    @Generated
    public Boolean getRank() {
        return this.rank;
    }

    @Generated
    public String getExtra() {
        return this.extra;
    }

    public static class Builder {
        private String name;
        private String title;
        private String category;
        private String owner;
        private Status status;
        private Owner schedule;
        private boolean active = false;
        private boolean visible = false;
        private boolean locked = false;
        private boolean enabled = true;
        private boolean archived = false;
        private LocalizedMessage kind;
        private boolean recurring = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean deleted = false;
        private LocalDateTime dueAt;
        private Integer order;
        private Integer limit;
        private Boolean rank;
        private String extra;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder status(Status status) {
            this.status = status;
            return this;
        }

        public Builder schedule(Owner schedule) {
            this.schedule = schedule;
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

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder kind(LocalizedMessage kind) {
            this.kind = kind;
            return this;
        }

        public Builder recurring(boolean recurring) {
            this.recurring = recurring;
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

        public Builder dueAt(LocalDateTime dueAt) {
            this.dueAt = dueAt;
            return this;
        }

        public Builder order(Integer order) {
            this.order = order;
            return this;
        }

        public Builder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public Builder rank(Boolean rank) {
            this.rank = rank;
            return this;
        }

        public Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        public LicenseItem build() {
            return new LicenseItem(name, title, category, owner,
                    status, schedule, active, visible, locked,
                    enabled, archived, kind, recurring, createdAt,
                    updatedAt, expiresAt, note, deleted, dueAt,
                    order, limit, rank, extra);
        }
    }
}
