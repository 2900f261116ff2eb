/*
 * Carries one record's product identifiers, text, status and owner objects, boolean flags,
 * timestamps and optional numbers, all exposed through generated getters. The nested Builder
 * gathers values through chained with methods in any order, and build then hands every gathered
 * value to the all-arguments constructor in one call. Any value never set keeps the Builder's
 * default: null for objects and boxed values, and false for the flags except pinned, which starts
 * true.
 */
package com.solrirel.integrity3;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.account.role.Role;
import com.solrirel.licensing9.LocalizedMessage;

@Getter
@AllArgsConstructor
public final class ItemRecord implements LicenseStatus {
	
	private String productId;
	private String productVersion;
	private String summary;
	private String location;
	private Role status;
	private Owner category;
	private boolean valid;
	private boolean enabled;
	private boolean archived;
	private boolean pinned;
	private boolean locked;
	private LocalizedMessage priority;
	private boolean hidden;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime dueAt;
	private String note;
	private boolean flagged;
	private LocalDateTime closedAt;
	/**
	 * rank, count and score are boxed types, so when the Builder never sets them they stay null
	 * rather than zero or false, and callers of their getters must handle null.
	 */
	private Integer rank;
	private Integer count;
	private Boolean score;
	@Getter
	private String tag;
	
    /**
     * Each with method overwrites the previous value and returns this, so for the same field the
     * last call wins; build can be called more than once, and each call yields a new ItemRecord
     * holding the same field references.
     */
    public static class Builder {

        private String productId;
        private String productVersion;
        private String summary;
        private String location;
        private Role status;
        private Owner category;
        private boolean valid = false;
        private boolean enabled = false;
        private boolean archived = false;
        private boolean pinned = true;
        private boolean locked = false;
        private LocalizedMessage priority;
        private boolean hidden = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime dueAt;
        private String note;
        private boolean flagged = false;
        private LocalDateTime closedAt;
        private Integer rank;
        private Integer count;
        private Boolean score;
        private String tag;

        /**
         * withTitle stores its argument in productId.
         */
        public Builder withTitle(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * withSubtitle stores its argument in productVersion.
         */
        public Builder withSubtitle(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public Builder withSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withStatus(Role status) {
            this.status = status;
            return this;
        }

        public Builder withCategory(Owner category) {
            this.category = category;
            return this;
        }

        /**
         * withVisible stores its argument in valid; hidden is set only through withHidden.
         */
        public Builder withVisible(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder withArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder withPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder withLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder withPriority(LocalizedMessage priority) {
            this.priority = priority;
            return this;
        }

        public Builder withHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder withCreatedAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder withUpdatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder withDueAt(LocalDateTime dueAt) {
            this.dueAt = dueAt;
            return this;
        }

        public Builder withNote(String note) {
            this.note = note;
            return this;
        }

        public Builder withFlagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder withClosedAt(LocalDateTime closedAt) {
            this.closedAt = closedAt;
            return this;
        }

        public Builder withRank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public Builder withCount(Integer count) {
            this.count = count;
            return this;
        }

        public Builder withScore(Boolean score) {
            this.score = score;
            return this;
        }

        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Arguments must stay in ItemRecord's field declaration order, because many neighbouring
         * fields share a type (Strings, booleans, LocalDateTimes), so a swap would still compile
         * and quietly move values between fields; for example, exchanging archived and pinned here
         * would make getArchived return the pinned value.
         */
        public ItemRecord build() {
            return new ItemRecord(productId, productVersion, summary, location,
                    status, category, valid, enabled, archived,
                    pinned, locked, priority, hidden, createdAt, updatedAt,
                    dueAt, note, flagged, closedAt, rank,
                    count, score, tag);
        }
    }

}
