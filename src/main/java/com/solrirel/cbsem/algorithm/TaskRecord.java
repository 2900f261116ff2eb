package com.solrirel.cbsem.algorithm;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.cbsem.Account;
import com.solrirel.account.role.Owner;
import com.solrirel.license4.Messages.LocalizedMessage;
import lombok.Generated;
import lombok.Getter;

/**
 * Task record exposed through {@link LicenseStatus}.
 *
 * <p>Instances are built through {@link Builder}.</p>
 */
public final class TaskRecord implements LicenseStatus {

    private String id;
    private String name;
    @Getter private String code;
    @Getter private String label;
    @Getter private Account owner;
    @Getter private Owner parent;

    private boolean enabled;
    @Getter private boolean visible;
    @Getter private boolean locked;
    @Getter private boolean active;
    @Getter private boolean archived;
    @Getter private LocalizedMessage status;

    @Getter private boolean deleted;

    @Getter private LocalDateTime createdAt;
    @Getter private LocalDateTime updatedAt;
    @Getter private LocalDateTime expiresAt;

    @Getter private String note;
    @Getter private boolean reviewed;
    @Getter private LocalDateTime reviewedAt;
    @Getter private Integer priority;
    @Getter private Integer retries;
    @Getter private Boolean flagged;
    @Getter private String extra;

    @Generated
    public TaskRecord(
            String id, String name, String code, String label,
            Account owner, Owner parent,
            boolean enabled, boolean visible, boolean locked, boolean active, boolean archived,
            LocalizedMessage status, boolean deleted,
            LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt,
            String note, boolean reviewed, LocalDateTime reviewedAt,
            Integer priority, Integer retries, Boolean flagged, String extra
    ) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.label = label;
        this.owner = owner;
        this.parent = parent;

        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.active = active;
        this.archived = archived;
        this.status = status;

        this.deleted = deleted;

        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;

        this.note = note;
        this.reviewed = reviewed;
        this.reviewedAt = reviewedAt;
        this.priority = priority;
        this.retries = retries;
        this.flagged = flagged;
        this.extra = extra;
    }

    @Override
    public String getProductId() {
        return id;
    }

    @Override
    public String getProductVersion() {
        return name;
    }

    @Override
    public boolean isValid() {
        return enabled;
    }

    /** Builder for {@link TaskRecord}. */
    public static class Builder {
        private String id;
        private String name;
        private String code;
        private String label;
        private Account owner;
        private Owner parent;
        private boolean enabled = false;
        private boolean visible = false;
        private boolean locked = false;
        private boolean active = true;
        private boolean archived = false;
        private LocalizedMessage status;
        private boolean deleted = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean reviewed = false;
        private LocalDateTime reviewedAt;
        private Integer priority;
        private Integer retries;
        private Boolean flagged;
        private String extra;

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setName(String name) { this.name = name; return this; }
        public Builder setCode(String code) { this.code = code; return this; }
        public Builder setLabel(String label) { this.label = label; return this; }
        public Builder setOwner(Account owner) { this.owner = owner; return this; }
        public Builder setParent(Owner parent) { this.parent = parent; return this; }
        public Builder setEnabled(boolean enabled) { this.enabled = enabled; return this; }
        public Builder setVisible(boolean visible) { this.visible = visible; return this; }
        public Builder setLocked(boolean locked) { this.locked = locked; return this; }
        public Builder setActive(boolean active) { this.active = active; return this; }
        public Builder setArchived(boolean archived) { this.archived = archived; return this; }
        public Builder setStatus(LocalizedMessage status) { this.status = status; return this; }
        public Builder setDeleted(boolean deleted) { this.deleted = deleted; return this; }
        public Builder setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; return this; }
        public Builder setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; return this; }
        public Builder setExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; return this; }
        public Builder setNote(String note) { this.note = note; return this; }
        public Builder setReviewed(boolean reviewed) { this.reviewed = reviewed; return this; }
        public Builder setReviewedAt(LocalDateTime reviewedAt) { this.reviewedAt = reviewedAt; return this; }
        public Builder setPriority(Integer priority) { this.priority = priority; return this; }
        public Builder setRetries(Integer retries) { this.retries = retries; return this; }
        public Builder setFlagged(Boolean flagged) { this.flagged = flagged; return this; }
        public Builder setExtra(String extra) { this.extra = extra; return this; }

        public TaskRecord build() {
            return new TaskRecord(
                    id, name, code, label, owner, parent,
                    enabled, visible, locked, active, archived, status,
                    deleted, createdAt, updatedAt, expiresAt, note,
                    reviewed, reviewedAt, priority, retries, flagged, extra
            );
        }
    }
}
