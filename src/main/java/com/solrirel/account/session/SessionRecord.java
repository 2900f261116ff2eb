package com.solrirel.account.session;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.account.Plan;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class SessionRecord implements LicenseStatus {
    private String accountId;
    private String accountName;
    private String email;
    private String token;
    private Plan plan;
    private Owner fallback;
    private boolean enabled;
    private boolean autoRenew;
    private boolean trial;
    private boolean visible;
    private boolean locked;
    private LocalizedMessage status;
    private boolean expired;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;

    private boolean pinned;
    private LocalDateTime lastUsedAt;
    private Integer level;
    private Integer sortOrder;
    private Boolean synced;

    private String remark;

    public static class Builder {
        private String accountId;
        private String accountName;
        private String email;
        private String token;
        private Plan plan;
        private Owner fallback;
        private boolean enabled = false;
        private boolean autoRenew = false;
        private boolean trial = false;
        private boolean visible = true;
        private boolean locked = false;
        private LocalizedMessage status;
        private boolean expired = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean pinned = false;
        private LocalDateTime lastUsedAt;
        private Integer level;
        private Integer sortOrder;
        private Boolean synced;

        private String remark;

        public Builder withAccountId(String val) {
            this.accountId = val;
            return this;
        }

        public Builder withAccountName(String val) {
            this.accountName = val;
            return this;
        }

        public Builder withEmail(String val) {
            this.email = val;
            return this;
        }

        public Builder withToken(String val) {
            this.token = val;
            return this;
        }

        public Builder withPlan(Plan val) {
            this.plan = val;
            return this;
        }

        public Builder withFallback(Owner val) {
            this.fallback = val;
            return this;
        }

        public Builder withEnabled(boolean val) {
            this.enabled = val;
            return this;
        }

        public Builder withAutoRenew(boolean val) {
            this.autoRenew = val;
            return this;
        }

        public Builder withTrial(boolean val) {
            this.trial = val;
            return this;
        }

        public Builder withVisible(boolean val) {
            this.visible = val;
            return this;
        }

        public Builder withLocked(boolean val) {
            this.locked = val;
            return this;
        }

        public Builder withStatus(LocalizedMessage val) {
            this.status = val;
            return this;
        }

        public Builder withExpired(boolean val) {
            this.expired = val;
            return this;
        }

        public Builder withCreatedAt(LocalDateTime val) {
            this.createdAt = val;
            return this;
        }

        public Builder withUpdatedAt(LocalDateTime val) {
            this.updatedAt = val;
            return this;
        }

        public Builder withExpiresAt(LocalDateTime val) {
            this.expiresAt = val;
            return this;
        }

        public Builder withNote(String val) {
            this.note = val;
            return this;
        }

        public Builder withPinned(boolean val) {
            this.pinned = val;
            return this;
        }

        public Builder withLastUsedAt(LocalDateTime val) {
            this.lastUsedAt = val;
            return this;
        }

        public Builder withLevel(Integer val) {
            this.level = val;
            return this;
        }

        public Builder withSortOrder(Integer val) {
            this.sortOrder = val;
            return this;
        }

        public Builder withSynced(Boolean val) {
            this.synced = val;
            return this;
        }

        public Builder withRemark(String val) {
            this.remark = val;
            return this;
        }

        public SessionRecord build() {
            return new SessionRecord(
                accountId, accountName, email, token,
                plan, fallback, enabled, autoRenew,
                trial, visible, locked, status,
                expired, createdAt, updatedAt, expiresAt,
                note, pinned, lastUsedAt, level,
                sortOrder, synced,
                remark);
        }
    }
}
