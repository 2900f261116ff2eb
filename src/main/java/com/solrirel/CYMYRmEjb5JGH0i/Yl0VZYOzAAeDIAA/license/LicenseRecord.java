/*
 * Holds one license entry as a fixed set of values exposed through getters and the LicenseStatus
 * interface. It has no setters, so its state is fixed once constructed. Instances come from the
 * all-arguments constructor or from the nested RecordEntryBuilder, which collects values through
 * chained calls and passes them to that constructor in build(). The builder supplies defaults for
 * the primitive flags, so callers only name the fields they need.
 */
package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.model.LicenseLevel;
import com.solrirel.account.role.Owner;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates one public constructor taking every field in declaration order, so reordering,
 * adding or removing a field changes its parameter list and must be matched in
 * RecordEntryBuilder.build().
 */
@AllArgsConstructor
public final class LicenseRecord implements LicenseStatus {

    @Getter
    private String key;

    @Getter
    private String title;

    @Getter
    private String category;

    @Getter
    private String note;

    @Getter
    private LicenseLevel type;

    @Getter
    private Owner parent;

    /**
     * The primitive flags can't be null; when a record is built through RecordEntryBuilder, each
     * flag that isn't set takes the builder's default, which is false except for active.
     */
    @Getter
    private boolean visible;

    @Getter
    private boolean enabled;

    @Getter
    private boolean locked;

    @Getter
    private boolean active;

    @Getter
    private boolean hidden;

    @Getter
    private LocalizedMessage table;

    @Getter
    private boolean required;

    @Getter
    private LocalDateTime startTime;

    @Getter
    private LocalDateTime endTime;

    @Getter
    private LocalDateTime lastUpdated;

    @Getter
    private String comment;

    @Getter
    private boolean archived;

    @Getter
    private LocalDateTime expiryTime;

    /**
     * rank, count and flag are boxed, so unlike the primitive flags they can be null, and the
     * builder leaves them null when they are not set.
     */
    @Getter
    private Integer rank;

    @Getter
    private Integer count;

    @Getter
    private Boolean flag;

    @Getter
    private String footer;

    /**
     * Mutable builder: each setter stores its argument and returns the same builder so calls
     * chain, and a setter called twice keeps the last value. A builder can be reused, and each
     * build() creates a new record from whatever the builder holds at that moment, sharing object
     * references such as parent and table with records built earlier.
     */
    public static class RecordEntryBuilder {

        private String key;
        private String title;
        private String category;
        private String note;
        private LicenseLevel type;
        private Owner parent;
        private boolean visible = false;
        private boolean enabled = false;
        private boolean locked = false;
        /**
         * active is the only flag defaulting to true, so a record built without calling
         * active(false) reports itself active.
         */
        private boolean active = true;
        private boolean hidden = false;
        private LocalizedMessage table;
        private boolean required = false;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private LocalDateTime lastUpdated;
        private String comment;
        private boolean archived = false;
        private LocalDateTime expiryTime;
        private Integer rank;
        private Integer count;
        private Boolean flag;
        private String footer;

        public RecordEntryBuilder key(String key) {
            this.key = key;
            return this;
        }

        public RecordEntryBuilder title(String title) {
            this.title = title;
            return this;
        }

        public RecordEntryBuilder category(String category) {
            this.category = category;
            return this;
        }

        public RecordEntryBuilder note(String note) {
            this.note = note;
            return this;
        }

        public RecordEntryBuilder type(LicenseLevel type) {
            this.type = type;
            return this;
        }

        public RecordEntryBuilder parent(Owner parent) {
            this.parent = parent;
            return this;
        }

        public RecordEntryBuilder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public RecordEntryBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public RecordEntryBuilder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public RecordEntryBuilder active(boolean active) {
            this.active = active;
            return this;
        }

        public RecordEntryBuilder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public RecordEntryBuilder table(LocalizedMessage table) {
            this.table = table;
            return this;
        }

        public RecordEntryBuilder required(boolean required) {
            this.required = required;
            return this;
        }

        public RecordEntryBuilder startTime(LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public RecordEntryBuilder endTime(LocalDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public RecordEntryBuilder lastUpdated(LocalDateTime lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        public RecordEntryBuilder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public RecordEntryBuilder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public RecordEntryBuilder expiryTime(LocalDateTime expiryTime) {
            this.expiryTime = expiryTime;
            return this;
        }

        public RecordEntryBuilder rank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public RecordEntryBuilder count(Integer count) {
            this.count = count;
            return this;
        }

        public RecordEntryBuilder flag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public RecordEntryBuilder footer(String footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Arguments must follow the field order of LicenseRecord because the generated constructor
         * is positional; swapping two values of the same type, such as two booleans or two
         * LocalDateTimes, still compiles but stores them in each other's fields. Fields never set
         * are passed as null or their default.
         */
        public LicenseRecord build() {
            return new LicenseRecord(key, title, category, note,
                    type, parent, visible, enabled, locked,
                    active, hidden, table, required, startTime,
                    endTime, lastUpdated, comment, archived, expiryTime,
                    rank, count, flag, footer);
        }
    }
}
