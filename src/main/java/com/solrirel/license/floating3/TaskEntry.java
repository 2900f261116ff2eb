/*
 * Holds a set of task attributes (text, a kind, an owner-typed status, boolean flags, times and
 * counters) as a LicenseStatus value, with Lombok generating its getters and an all-args
 * constructor. Values are gathered on the nested Builder through chained with* calls and handed to
 * that constructor in one build() call. Because the generated constructor takes its parameters in
 * field declaration order, build() depends on that order.
 */
package com.solrirel.license.floating3;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Kind;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Immutable {@link LicenseStatus} value, created through its {@link Builder}.
 */
@Getter
@AllArgsConstructor
public final class TaskEntry implements LicenseStatus {

    /**
     * Field order here sets the parameter order of the generated constructor that build() calls
     * positionally. Swapping two fields of the same type, such as the Strings, booleans or
     * LocalDateTimes, still compiles but moves values into the wrong fields.
     */
    private String code;
    private String title;
    private String summary;
    private String detail;
    /**
     * Filled from the builder's status field, which withKind sets.
     */
    private Kind kind;
    /**
     * Filled from the builder's stage field, which withStatus sets.
     */
    private Owner status;
    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean active;
    private boolean archived;
    private LocalizedMessage level;
    private boolean recurring;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private LocalDateTime deadline;
    private String owner;
    private boolean pinned;
    private LocalDateTime lastRun;
    /**
     * These are boxed, so unlike the primitive flags they stay null when the builder never sets
     * them.
     */
    private Integer priority;
    private Integer retries;
    private Boolean flagged;
    private String note;

    public static class Builder {
        private String  code;
        private String  title;
        private String     summary;
        private String   detail;
        private Kind status;
        private Owner stage;
        /**
         * These defaults apply when the matching with* method is not called. Only active starts
         * true, so new Builder().build() gives an active entry with every other boolean false and
         * all object fields null.
         */
        private boolean enabled        = false;
        private boolean visible        = false;
        private boolean locked         = false;
        private boolean active         = true;
        private boolean archived       = false;
        private LocalizedMessage level;
        private boolean recurring      = false;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private LocalDateTime deadline;
        private String owner;
        private boolean pinned         = false;
        private LocalDateTime lastRun;
        private Integer priority;
        private Integer retries;
        private Boolean flagged;
        private String note;

        public Builder withCode(String c)                { this.code = c;         return this; }
        public Builder withTitle(String l)              { this.title = l;      return this; }
        public Builder withSummary(String s)             { this.summary = s;        return this; }
        public Builder withDetail(String d)             { this.detail = d;        return this; }
        /**
         * Kind and Owner values are stored in builder fields named status and stage, which build()
         * passes into the kind and status slots.
         */
        public Builder withKind(Kind k)               { this.status = k; return this; }
        public Builder withStatus(Owner s)              { this.stage = s;          return this; }
        public Builder withEnabled(boolean e)          { this.enabled = e;        return this; }
        public Builder withVisible(boolean v)          { this.visible = v;        return this; }
        public Builder withLocked(boolean l)           { this.locked = l;         return this; }
        public Builder withActive(boolean a)           { this.active = a;         return this; }
        public Builder withArchived(boolean a)         { this.archived = a;       return this; }
        public Builder withLevel(LocalizedMessage i)           { this.level = i;          return this; }
        public Builder withRecurring(boolean r)        { this.recurring = r;      return this; }
        public Builder withStartTime(LocalDateTime s)    { this.startTime = s;      return this; }
        public Builder withEndTime(LocalDateTime e)      { this.endTime = e;        return this; }
        public Builder withDeadline(LocalDateTime d)    { this.deadline = d;         return this; }
        public Builder withOwner(String o)             { this.owner = o;          return this; }
        public Builder withPinned(boolean p)           { this.pinned = p;         return this; }
        public Builder withLastRun(LocalDateTime l)      { this.lastRun = l;        return this; }
        public Builder withPriority(Integer p)         { this.priority = p;       return this; }
        public Builder withRetries(Integer r)          { this.retries = r;        return this; }
        public Builder withFlagged(Boolean f)          { this.flagged = f;        return this; }
        public Builder withNote(String n)              { this.note = n;           return this; }

        /**
         * Each call creates a new TaskEntry from the builder's current values, so one builder can
         * be changed and reused between builds. No value is checked, so a null code or title
         * passes straight through.
         */
        public TaskEntry build() {            return new TaskEntry(code, title,summary,detail, status, stage, enabled, visible, locked, active, archived, level, recurring, startTime, endTime, deadline, owner, pinned, lastRun, priority, retries, flagged, note);
        }
    }
}
