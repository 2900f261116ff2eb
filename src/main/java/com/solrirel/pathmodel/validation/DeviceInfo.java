package com.solrirel.pathmodel.validation;

import java.time.LocalDateTime;

import com.solrirel.license.AppContext;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license4.Messages;

import lombok.Generated;

public final class DeviceInfo implements LicenseStatus {

    private String code;
    private String label;
    private String address;
    private String location;

    private AppContext.Role category;
    private AppContext.Owner parent;

    private boolean enabled, visible, locked, active, online, ready;
    private Messages.LocalizedMessage linkState;
    private boolean paired;

    private LocalDateTime createdAt, updatedAt, lastSeenAt, expiresAt;
    private String note;

    private Integer retryCount, priority;

    private Boolean verified;
    private String remark;

    @Generated
    public DeviceInfo(String code, String label, String address, String location,
                      AppContext.Role category, AppContext.Owner parent,
                      boolean enabled, boolean visible, boolean locked, boolean active,
                      boolean online, Messages.LocalizedMessage linkState, boolean paired,
                      LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime lastSeenAt,
                      String note, boolean ready, LocalDateTime expiresAt,
                      Integer retryCount, Integer priority, Boolean verified, String remark) {
        this.code = code;
        this.label = label;
        this.address = address;
        this.location = location;
        this.category = category;
        this.parent = parent;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.active = active;
        this.online = online;
        this.linkState = linkState;
        this.paired = paired;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lastSeenAt = lastSeenAt;
        this.note = note;
        this.ready = ready;
        this.expiresAt = expiresAt;
        this.retryCount = retryCount;
        this.priority = priority;
        this.verified = verified;
        this.remark = remark;
    }

    @Override
    @Generated
    public String getProductId() {
        return code;
    }

    @Override
    @Generated
    public String getProductVersion() {
        return label;
    }

    @Override
    @Generated
    public String getAddress() {
        return address;
    }

    @Override
    @Generated
    public String getLocation() {
        return location;
    }

    @Override
    @Generated
    public AppContext.Role getCategory() {
        return category;
    }

    @Override
    @Generated
    public AppContext.Owner getParent() {
        return parent;
    }

    @Override
    @Generated
    public boolean isValid() {
        return enabled;
    }

    @Override
    @Generated
    public boolean isVisible() {
        return visible;
    }

    @Override
    @Generated
    public boolean isLocked() {
        return locked;
    }

    @Override
    @Generated
    public boolean isActive() {
        return active;
    }

    @Override
    @Generated
    public boolean isOnline() {
        return online;
    }

    @Override
    @Generated
    public Messages.LocalizedMessage getLinkState() {
        return linkState;
    }

    @Override
    @Generated
    public boolean isPaired() {
        return paired;
    }

    @Override
    @Generated
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    @Generated
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    @Generated
    public LocalDateTime getLastSeenAt() {
        return lastSeenAt;
    }

    @Override
    @Generated
    public String getNote() {
        return note;
    }

    @Override
    @Generated
    public boolean isReady() {
        return ready;
    }

    @Override
    @Generated
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    @Generated
    public Integer getRetryCount() {
        return retryCount;
    }

    @Override
    @Generated
    public Integer getPriority() {
        return priority;
    }

    @Override
    @Generated
    public Boolean getVerified() {
        return verified;
    }

    @Generated
    public String getRemark() {
        return remark;
    }

    public static class Builder {
        private String code, label, address, location;
        private AppContext.Role category;
        private AppContext.Owner parent;

        private boolean enabled = false, visible = false, locked = false, active = true, online = false, paired = false, ready = false;
        private Messages.LocalizedMessage linkState;

        private LocalDateTime createdAt, updatedAt, lastSeenAt, expiresAt;
        private String note, remark;

        private Integer retryCount, priority;
        private Boolean verified;

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setCategory(AppContext.Role category) {
            this.category = category;
            return this;
        }

        public Builder setParent(AppContext.Owner parent) {
            this.parent = parent;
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

        public Builder setOnline(boolean online) {
            this.online = online;
            return this;

        }

        public Builder setLinkState(Messages.LocalizedMessage linkState) {
            this.linkState = linkState;
            return this;

        }

        public Builder setPaired(boolean paired) {
            this.paired = paired;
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

        public Builder setLastSeenAt(LocalDateTime lastSeenAt) {
            this.lastSeenAt = lastSeenAt;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setReady(boolean ready) {
            this.ready = ready;
            return this;
        }

        public Builder setExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;

        }

        public Builder setRetryCount(Integer retryCount) {
            this.retryCount = retryCount;
            return this;

        }

        public Builder setPriority(Integer priority) {
            this.priority = priority;
            return this;

        }

        public Builder setVerified(Boolean verified) {
            this.verified = verified;
            return this;

        }

        public Builder setRemark(String remark) {
            this.remark = remark;
            return this;

        }

        public DeviceInfo build() {
            return new DeviceInfo(code, label, address, location, category, parent, enabled, visible,
                    locked, active, online, linkState, paired, createdAt, updatedAt, lastSeenAt, note, ready,
                    expiresAt, retryCount, priority, verified, remark);
        }
    }

}
