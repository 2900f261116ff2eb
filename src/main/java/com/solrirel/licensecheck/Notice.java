/*
 * Holds one license status as a flat set of values read through the LicenseStatus getters. A
 * caller fills a NoticeBuilder through its chained with-methods and then calls build, which passes
 * every builder field by position to the public constructor. The constructor copies each argument
 * into the matching private field. No method here assigns a field after construction, so each
 * getter returns what the builder held when build was called. Object values that were never set
 * stay null, and booleans take the builder defaults.
 */
package com.solrirel.licensecheck;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.AppContext;
import com.solrirel.license4.Messages.LocalizedMessage;

/**
 * Immutable status data; instances are created through {@link NoticeBuilder}.
 */
public final class Notice implements LicenseStatus {

    /**
     * The fields are private but not final; they stay fixed only because nothing outside the
     * constructor assigns them.
     */
    private String title;
    private String subtitle;
    private String author;
    private String location;
    private AppContext.Principal owner;
    private AppContext.Owner category;
    /**
     * This field backs isValid, not a visibility getter, so it decides whether the status reports
     * itself valid.
     */
    private boolean visible;
    private boolean enabled;
    private boolean selected;
    private boolean active;
    private boolean pinned;
    private LocalizedMessage icon;
    private boolean archived;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;
    private String note;
    private boolean urgent;
    private LocalDateTime scheduledAt;
    /**
     * Boxed types let priority, rank and flagged stay null when the builder never set them.
     */
    private Integer priority;
    private Integer rank;
    private Boolean flagged;
    private String comment;

    /**
     * The parameter order must match the argument order in NoticeBuilder.build exactly. Several
     * neighbouring parameters share a type: four Strings, five booleans in a row and three
     * date-times. A swapped pair therefore still compiles but stores values in the wrong fields.
     */
    public Notice(String title, String subtitle, String author, String location,
                   AppContext.Principal owner, AppContext.Owner category, boolean visible,
                   boolean enabled, boolean selected, boolean active, boolean pinned,
                   LocalizedMessage icon, boolean archived, LocalDateTime createdAt,
                   LocalDateTime updatedAt, LocalDateTime expiresAt, String note,
                   boolean urgent, LocalDateTime scheduledAt, Integer priority,
                   Integer rank, Boolean flagged, String comment) {
        // Each argument is stored as given, with no null check. LocalDateTime values cannot change
        // afterwards, but owner, category and icon are held as the same references the caller
        // passed.
        this.title = title;
        this.subtitle = subtitle;
        this.author = author;
        this.location = location;
        this.owner = owner;
        this.category = category;
        this.visible = visible;
        this.enabled = enabled;
        this.selected = selected;
        this.active = active;
        this.pinned = pinned;
        this.icon = icon;
        this.archived = archived;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.urgent = urgent;
        this.scheduledAt = scheduledAt;
        this.priority = priority;
        this.rank = rank;
        this.flagged = flagged;
        this.comment = comment;
    }

    /**
     * The product id is the value given to withTitle; there is no separate id field.
     */
    @Override
    public String getProductId() {
        return title;     
    }

    /**
     * The product version is the value given to withSubtitle.
     */
    @Override
    public String getProductVersion() {
        return subtitle;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public AppContext.Principal getOwner() {
        return owner;
    }

    @Override
    public AppContext.Owner getCategory() {
        return category;
    }

    /**
     * Returns the visible flag. Its builder default is false, so a notice counts as invalid unless
     * withVisible(true) was called.
     */
    @Override
    public boolean isValid() {
        return visible;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    
    /**
     * Active is the only flag whose builder default is true, so this returns true unless
     * withActive(false) was called.
     */
    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    @Override
    public LocalizedMessage getIcon() {
        return icon;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isUrgent() {
        return urgent;
    }

    @Override
    public LocalDateTime getScheduledAt() {
        return scheduledAt;
    }

    /**
     * Returns null when withPriority was never called, and unboxing that null, as in int p =
     * getPriority(), throws NullPointerException. The same holds for getRank and getFlagged.
     */
    @Override
    public Integer getPriority() {
        return priority;
    }

    @Override
    public Integer getRank() {
        return rank;
    }

    @Override
    public Boolean getFlagged() {
        return flagged;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Each with-method overwrites one field and returns this same builder, so calls can be
     * chained. The builder has no synchronization, so sharing one between threads needs outside
     * locking.
     */
    public static class NoticeBuilder {
    
        private String title;
        private String subtitle;
        private String author;
        private String location;
        private AppContext.Principal owner;
        private AppContext.Owner category;
        /**
         * Every boolean starts false except active, which starts true, and every object field
         * starts null.
         */
        private boolean visible = false;
        private boolean enabled = false;
        private boolean selected = false;
        private boolean active = true;
        private boolean pinned = false;
        private LocalizedMessage icon;
        private boolean archived = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime expiresAt;
        private String note;
        private boolean urgent = false;
        private LocalDateTime scheduledAt;
        private Integer priority;
        private Integer rank;
        private Boolean flagged;
        private String comment;

        /**
         * Calling the same with-method twice keeps only the last value, and null is accepted and
         * stored as given.
         */
        public NoticeBuilder withTitle (String title) {
            this.title = title; 
            return this;
        }
        
        public NoticeBuilder withSubtitle (String subtitle) {
            this.subtitle = subtitle; 
            return this;
        } 
        
        public NoticeBuilder withAuthor (String author) {
            this.author = author; 
            return this;
        }
        
        public NoticeBuilder withLocation (String location) {
            this.location = location; 
            return this;
        }
        
        public NoticeBuilder withOwner (AppContext.Principal owner) {
            this.owner = owner; 
            return this;
        }
        
        public NoticeBuilder withCategory (AppContext.Owner category) {
            this.category = category; 
            return this;
        }
        
        public NoticeBuilder withVisible (boolean visible) {
            this.visible = visible; 
            return this;
        }
        
        public NoticeBuilder withEnabled (boolean enabled) {
            this.enabled = enabled; 
            return this;
        }
        
        public NoticeBuilder withSelected (boolean selected) {
            this.selected = selected; 
            return this;
        }
        
        public NoticeBuilder withActive (boolean active) {
            this.active = active; 
            return this;
        }
        
        public NoticeBuilder withPinned (boolean pinned) {
            this.pinned = pinned; 
            return this;
        }
        
        public NoticeBuilder withIcon (LocalizedMessage icon) {
            this.icon = icon; 
            return this;
        }
        
        public NoticeBuilder withArchived (boolean archived) {
            this.archived = archived; 
            return this;
        }
        
        public NoticeBuilder withCreatedAt (LocalDateTime createdAt) {
            this.createdAt = createdAt; 
            return this;
        }
        
        public NoticeBuilder withUpdatedAt (LocalDateTime updatedAt) {
            this.updatedAt = updatedAt; 
            return this;
        }
        
        public NoticeBuilder withExpiresAt (LocalDateTime expiresAt) {
            this.expiresAt = expiresAt; 
            return this;
        }
        
        public NoticeBuilder withNote (String note) {
            this.note = note; 
            return this;
        }
        
        public NoticeBuilder withUrgent (boolean urgent) {
            this.urgent = urgent; 
            return this;
        }
        
        public NoticeBuilder withScheduledAt (LocalDateTime scheduledAt) {
            this.scheduledAt = scheduledAt; 
            return this;
        }
        
        public NoticeBuilder withPriority (Integer priority) {
            this.priority = priority; 
            return this;
        }
        
        public NoticeBuilder withRank (Integer rank) {
            this.rank = rank; 
            return this;
        }
        
        public NoticeBuilder withFlagged (Boolean flagged) {
            this.flagged = flagged; 
            return this;
        }
        
        public NoticeBuilder withComment (String comment) {
            this.comment = comment; 
            return this    ;
        }
        
        /**
         * Each call creates a new Notice from the current values. Later with-calls on this builder
         * do not change notices already built, because the values are copied into the new object.
         */
        public Notice build() {
            return new Notice (this.title, this.subtitle, this.author, this.location, this.owner, this.category, this.visible, this.enabled, this.selected, 
                this.active, this.pinned, this.icon, this.archived, this.createdAt, this.updatedAt, this.expiresAt, this.note, this.urgent, 
                this.scheduledAt, this.priority, this.rank, this.flagged, this.comment);
        }

    }
}
