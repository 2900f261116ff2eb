/*
 * Holds a fixed set of values and exposes them through the LicenseStatus interface, each getter
 * returning one field unchanged. Values arrive either through the all-arguments constructor, in
 * field declaration order, or through the nested builder. The builder's chained setters fill its
 * own copies of the fields, and build passes them to that constructor in the same order. The class
 * has no setters, so after construction its fields keep the values they were given.
 */
package com.solrirel.licensing7;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.ModelType;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class ProjectRecord implements LicenseStatus {

    private String name;
    private String title;
    private String description;
    private String path;
    private ModelType modelType;
    private Owner secondaryModel;
    private boolean enabled;
    private boolean hidden;
    private boolean locked;
    private boolean visible;
    private boolean readOnly;
    private LocalizedMessage conversionType;
    private boolean archived;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime lastRunAt;
    private String notes;
    private boolean deleted;
    private LocalDateTime deletedAt;
    private Integer maxIterations;
    private Integer seed;
    private Boolean flag;
    private String comment;

    /**
     * The licence type comes from name and the licensee from title, so the builder's setName and
     * setTitle decide what the licence page shows.
     */
    @Override public String getProductId() { return name; }
    @Override public String getLicensee() { return title; }
    @Override public String getProductName() { return description; }
    /**
     * The licence key is the value the builder's setPath stored, and the product name is the value
     * from setDescription.
     */
    @Override public String getLicenseKey() { return path; }
    /**
     * getExpiration returns the ModelType held in modelType, not a date.
     */
    @Override public ModelType getExpiration() { return modelType; }
    @Override public Owner getLinkedLicense() { return secondaryModel; }
    /**
     * The five status flags map in order: isValid to enabled, isUnlicensed to hidden, isExpired to
     * locked, isActivationLimitReached to visible, and hasErrorDetails to readOnly. A builder that
     * sets none of them reports all five as false.
     */
    @Override public boolean isValid() { return enabled; }
    @Override public boolean isUnlicensed() { return hidden; }
    @Override public boolean isExpired() { return locked; }
    @Override public boolean isActivationLimitReached() { return visible; }
    @Override public boolean hasErrorDetails() { return readOnly; }
    /**
     * The error message is whatever setConversionType stored and is null if it was never set.
     */
    @Override public LocalizedMessage getErrorMessage() { return conversionType; }
    /**
     * shouldRetry reports the archived flag.
     */
    @Override public boolean shouldRetry() { return archived; }
    /**
     * The three dates come from createdAt, updatedAt and lastRunAt in that order: issued,
     * maintenance expiry, expiry. Each is null unless set.
     */
    @Override public LocalDateTime getIssuedAt() { return createdAt; }
    @Override public LocalDateTime getMaintenanceExpiryDate() { return updatedAt; }
    @Override public LocalDateTime getExpiryDate() { return lastRunAt; }
    @Override public String getNotes() { return notes; }
    /**
     * isUnlimited reports deleted, and getGraceUntil returns deletedAt.
     */
    @Override public boolean isUnlimited() { return deleted; }
    @Override public LocalDateTime getGraceUntil() { return deletedAt; }
    /**
     * Both seat counts are Integer values taken from maxIterations and seed. They are null when
     * the builder never set them, so a caller that unboxes them would throw NullPointerException.
     */
    @Override public Integer getMaxSeats() { return maxIterations; }
    @Override public Integer getUsedSeats() { return seed; }
    /**
     * The Boolean can be true, false or null, and stays null unless setFlag was called.
     */
    @Override public Boolean getVerified() { return flag; }
    public String getComment() { return comment; }


    /**
     * Builder defaults: every boolean starts false, and all other fields start null. Calling the
     * public constructor directly skips these defaults.
     */
    public static class ProjectRecordBuilder {
        private String name;
        private String title;
        private String description;
        private String path;
        private ModelType modelType;
        private Owner secondaryModel;
        private boolean enabled = false;
        private boolean hidden = false;
        private boolean locked = false;
        private boolean visible = false;
        private boolean readOnly = false;
        private LocalizedMessage conversionType;
        private boolean archived = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime lastRunAt;
        private String notes;
        private boolean deleted = false;
        private LocalDateTime deletedAt;
        private Integer maxIterations;
        private Integer seed;
        private Boolean flag;
        private String comment;

        /**
         * Each setter returns this so that calls can be chained. Calling a setter twice for the
         * same field keeps the last value.
         */
        public ProjectRecordBuilder setName(String name) { this.name = name; return this; }
        public ProjectRecordBuilder setTitle(String title) { this.title = title; return this; }
        public ProjectRecordBuilder setDescription(String description) { this.description = description; return this; }
        public ProjectRecordBuilder setPath(String path) { this.path = path; return this; }
        public ProjectRecordBuilder setModelType(ModelType modelType) { this.modelType = modelType; return this; }
        public ProjectRecordBuilder setSecondaryModel(Owner secondaryModel) { this.secondaryModel = secondaryModel; return this; }
        public ProjectRecordBuilder setEnabled(boolean enabled) { this.enabled = enabled; return this; }
        public ProjectRecordBuilder setHidden(boolean hidden) { this.hidden = hidden; return this; }
        public ProjectRecordBuilder setLocked(boolean locked) { this.locked = locked; return this; }
        public ProjectRecordBuilder setVisible(boolean visible) { this.visible = visible; return this; }
        public ProjectRecordBuilder setReadOnly(boolean readOnly) { this.readOnly = readOnly; return this; }
        public ProjectRecordBuilder setConversionType(LocalizedMessage conversionType) { this.conversionType = conversionType; return this; }
        public ProjectRecordBuilder setArchived(boolean archived) { this.archived = archived; return this; }
        public ProjectRecordBuilder setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; return this; }
        public ProjectRecordBuilder setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; return this; }
        public ProjectRecordBuilder setLastRunAt(LocalDateTime lastRunAt) { this.lastRunAt = lastRunAt; return this; }
        public ProjectRecordBuilder setNotes(String notes) { this.notes = notes; return this; }
        public ProjectRecordBuilder setDeleted(boolean deleted) { this.deleted = deleted; return this; }
        public ProjectRecordBuilder setDeletedAt(LocalDateTime deletedAt) { this.deletedAt = deletedAt; return this; }
        public ProjectRecordBuilder setMaxIterations(Integer maxIterations) { this.maxIterations = maxIterations; return this; }
        public ProjectRecordBuilder setSeed(Integer seed) { this.seed = seed; return this; }
        public ProjectRecordBuilder setFlag(Boolean flag) { this.flag = flag; return this; }
        public ProjectRecordBuilder setComment(String comment) { this.comment = comment; return this; }

        /**
         * Each call creates a new record from the builder's current values. One builder can
         * therefore produce several records, and later setter calls do not replace the references
         * held by records that were already built.
         */
        public ProjectRecord build() {
            // The argument order must match the field order of ProjectRecord, because the
            // generated constructor is positional. Swapping two fields of the same type would
            // still compile but would silently exchange their values.
            return new ProjectRecord(
                name, title, description, path, modelType, secondaryModel,
                enabled, hidden, locked, visible, readOnly, conversionType, archived,
                createdAt, updatedAt, lastRunAt, notes, deleted, deletedAt,
                maxIterations, seed, flag, comment
            );
        }
    }
}
