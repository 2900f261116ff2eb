/*
 * Holds a fixed set of status values and serves them through the LicenseStatus getters, with each
 * getter returning one field unchanged. Instances are built either by the Lombok all-args
 * constructor or by the nested Builder, which starts from default values and hands all its fields
 * to that constructor in declaration order. The note field sits outside the interface and is read
 * only through its own getter.
 */
package com.solrirel.license.floating2;

import com.solrirel.account.role.IconType;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;

/**
 * The generated constructor takes its parameters in field declaration order, and Builder.build
 * passes them positionally, so reordering fields here can silently swap values of the same type,
 * such as id and label.
 */
@AllArgsConstructor
public final class InfoProvider implements com.solrirel.license.LicenseStatus {

    private String id;
    private String label;
    private String description;
    private String tooltip;
    private IconType iconType;
    private Owner iconStyle;
    private boolean enabled;
    private boolean visible;
    private boolean pinned;
    private boolean expanded;
    private boolean dismissed;
    private LocalizedMessage status;
    private boolean archived;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String message;
    private boolean muted;
    private LocalDateTime snoozedUntil;
    /**
     * These boxed types can hold null, so an unset priority, count or flag stays null rather than
     * becoming zero or false.
     */
    private Integer priority;
    private Integer count;
    private Boolean flagged;

    /**
     * Not part of the implemented interface, so it carries no override.
     */
    private String note;

    /**
     * The product id comes from the id field.
     */
    @Override
    public String getProductId() {
        return this.id;
    }

    /**
     * The product version is served from the label field, not from a separate version field.
     */
    @Override
    public String getProductVersion() {
        return this.label;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getTooltip() {
        return this.tooltip;
    }

    @Override
    public IconType getIconType() {
        return this.iconType;
    }

    @Override
    public Owner getIconStyle() {
        return this.iconStyle;
    }

    /**
     * Validity is taken directly from the enabled flag.
     */
    @Override
    public boolean isValid() {
        return this.enabled;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public boolean isPinned() {
        return this.pinned;
    }

    @Override
    public boolean isExpanded() {
        return this.expanded;
    }

    @Override
    public boolean isDismissed() {
        return this.dismissed;
    }

    @Override
    public LocalizedMessage getStatus() {
        return this.status;
    }

    @Override
    public boolean isArchived() {
        return this.archived;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public LocalDateTime getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return this.expiresAt;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public boolean isMuted() {
        return this.muted;
    }

    @Override
    public LocalDateTime getSnoozedUntil() {
        return this.snoozedUntil;
    }

    @Override
    public Integer getPriority() {
        return this.priority;
    }

    @Override
    public Integer getCount() {
        return this.count;
    }

    @Override
    public Boolean getFlagged() {
        return this.flagged;
    }

    /**
     * Plain accessor with no override, because note is not declared by LicenseStatus.
     */
    public String getNote() {
        return this.note;
    }

    /**
     * Fluent builder; every setter stores its argument and returns the same builder, so calls can
     * be chained in any order and a later call on the same field overwrites an earlier one.
     */
    public static class Builder {

        private String id;
        private String label;
        private String description;
        private String tooltip;
        private IconType iconType;
        private Owner iconStyle;
        /**
         * Unless a setter is called, the boolean flags default to false, except expanded.
         */
        private boolean enabled = false;
        private boolean visible = false;
        private boolean pinned = false;
        /**
         * The only flag that defaults to true, so a status built without setExpanded reports
         * isExpanded() as true.
         */
        private boolean expanded = true;
        private boolean dismissed = false;
        private LocalizedMessage status;
        private boolean archived = false;
        /**
         * Timestamps, strings and the status message have no default and reach the built object as
         * null if never set.
         */
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String message;
        private boolean muted = false;
        private LocalDateTime snoozedUntil;
        /**
         * Left null by default, matching the nullable boxed fields of the built object.
         */
        private Integer priority;
        private Integer count;
        private Boolean flagged;
        private String note;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setTooltip(String tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder setIconType(IconType iconType) {
            this.iconType = iconType;
            return this;
        }

        public Builder setIconStyle(Owner iconStyle) {
            this.iconStyle = iconStyle;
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

        public Builder setPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder setExpanded(boolean expanded) {
            this.expanded = expanded;
            return this;
        }

        public Builder setDismissed(boolean dismissed) {
            this.dismissed = dismissed;
            return this;
        }

        public Builder setStatus(LocalizedMessage status) {
            this.status = status;
            return this;
        }

        public Builder setArchived(boolean archived) {
            this.archived = archived;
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

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder setSnoozedUntil(LocalDateTime snoozedUntil) {
            this.snoozedUntil = snoozedUntil;
            return this;
        }

        public Builder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder setCount(Integer count) {
            this.count = count;
            return this;
        }

        public Builder setFlagged(Boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several objects. The arguments must follow the field declaration order of the
         * outer class because the constructor is positional; with true for expanded and false for
         * every other flag by default, a builder with nothing set yields an instance whose
         * isExpanded() is true and whose isValid() is false.
         */
        public InfoProvider build() {
            return new InfoProvider(id, label, description, tooltip, iconType, iconStyle, enabled, visible, pinned, expanded, dismissed, status, archived, createdAt, updatedAt, expiresAt, message, muted, snoozedUntil, priority, count, flagged, note);
        }
    }

}
