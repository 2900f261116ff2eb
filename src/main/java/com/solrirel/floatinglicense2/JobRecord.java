/*
 * Carries one job's data behind read-only getters for the LicenseStatus contract. Instances come
 * from the Lombok all-args constructor, usually through the nested Builder. The Builder gathers
 * values with chained setters and hands them to that constructor in build(). The fields are
 * private and the class has no setters, so a built record cannot be changed through this class.
 */
package com.solrirel.floatinglicense2;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.AppContext.JobStatus;
import com.solrirel.license.AppContext.Owner;
import com.solrirel.license.LicenseStatus;

import lombok.AllArgsConstructor;

/**
 * The generated constructor takes its parameters in field declaration order, and build() passes
 * its arguments by position in that same order. Reordering or inserting a field here shifts every
 * argument. Neighbouring fields of the same type, such as the boolean run or the three
 * LocalDateTime fields, would then swap values with no compile error.
 */
@AllArgsConstructor
public final class JobRecord  implements LicenseStatus {
    private String code;
    private String title;
    private String category;
    private String owner;
    private JobStatus status;
    private Owner parent;
    private boolean enabled;
    private boolean archived;
    /**
     * hidden and visible are stored separately, and neither value is derived from the other.
     */
    private boolean hidden;
    private boolean visible;
    private boolean locked;
    private LocalizedMessage priority;
    private boolean repeatable;
    private LocalDateTime createdAt;
    private LocalDateTime startedAt;
    private LocalDateTime finishedAt;
    private String note;
    private boolean flagged;
    private LocalDateTime dueAt;
    /**
     * retries, limit and urgent are boxed, so their getters return null when no value was
     * supplied, whereas the primitive flags fall back to false. A caller that unboxes one of these
     * getters throws NullPointerException in that case.
     */
    private Integer retries;
    private Integer limit;
    private Boolean urgent;
    private String comment;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public JobStatus getStatus() {
        return status;
    }

    @Override
    public Owner getParent() {
        return parent;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public LocalizedMessage getPriority() {
        return priority;
    }

    @Override
    public boolean isRepeatable() {
        return repeatable;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    public LocalDateTime getStartedAt() {
        return startedAt;
    }

    @Override
    public LocalDateTime getFinishedAt() {
        return finishedAt;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public LocalDateTime getDueAt() {
        return dueAt;
    }

    @Override
    public Integer getRetries() {
        return retries;
    }

    @Override
    public Integer getLimit() {
        return limit;
    }

    @Override
    public Boolean getUrgent() {
        return urgent;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Each setter stores its argument and returns this same builder, so calls can be chained in
     * any order and a later call overwrites an earlier one. The builder keeps its values after
     * build(). Calling build() again therefore creates a new record with the same values plus any
     * changes made in between.
     */
    public static class Builder {
        private String code;
        private String title;
        private String category;
        private String owner;
        private JobStatus status;
        private Owner parent;
        /**
         * Each primitive flag starts at false except visible, so a builder given no flags yields
         * enabled=false, hidden=false and visible=true.
         */
        private boolean enabled = false;
        private boolean archived = false;
        private boolean hidden = false;
        // records are visible unless stated otherwise
        private boolean visible = true;
        private boolean locked = false;
        /**
         * Reference fields without an initializer stay null unless their setter is called.
         */
        private LocalizedMessage priority;
        private boolean repeatable = false;
        private LocalDateTime createdAt;
        private LocalDateTime startedAt;
        private LocalDateTime finishedAt;
        private String note;
        private boolean flagged = false;
        private LocalDateTime dueAt;
        /**
         * These remain null unless set; retries(0) is stored as 0, which is different from never
         * calling retries.
         */
        private Integer retries;
        private Integer limit;
        private Boolean urgent;
        private String comment;

        public Builder code(String code) {
            this.code = code;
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

        public Builder status(JobStatus status) {
            this.status = status;
            return this;
        }

        public Builder parent(Owner parent) {
            this.parent = parent;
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

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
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

        public Builder priority(LocalizedMessage priority) {
            this.priority = priority;
            return this;
        }

        public Builder repeatable(boolean repeatable) {
            this.repeatable = repeatable;
            return this;
        }

        public Builder createdAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder startedAt(LocalDateTime startedAt) {
            this.startedAt = startedAt;
            return this;
        }

        public Builder finishedAt(LocalDateTime finishedAt) {
            this.finishedAt = finishedAt;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder flagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder dueAt(LocalDateTime dueAt) {
            this.dueAt = dueAt;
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

        public Builder urgent(Boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * build() performs no validation, so any reference field, including code and title, may be
         * null in the result. It passes 23 arguments, one for each field and in declaration order,
         * to the generated constructor.
         */
        public JobRecord build() {
            return new JobRecord(code, title, category, owner,
                    status, parent, enabled, archived, hidden,
                    visible, locked, priority, repeatable, createdAt,
                    startedAt, finishedAt, note, flagged, dueAt,
                    retries, limit, urgent, comment);
        }
    }
}
