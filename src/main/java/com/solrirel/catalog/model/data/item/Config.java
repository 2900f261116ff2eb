/*
 * Holds one item's settings as a flat value object whose fields can be read through generated
 * getters but never reassigned, since no setters are generated. Instances are assembled through
 * the nested Builder, which collects values by chained calls and then passes all of them to the
 * all-args constructor in one step.
 */
package com.solrirel.catalog.model.data.item;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Account;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Lombok names the getters isActive, isVisible and so on for the primitive booleans, but getHidden
 * for the boxed Boolean, and makes every field private.
 */
@Getter
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class Config implements LicenseStatus {

	/**
	 * The generated constructor takes its parameters in exactly this field order, so reordering or
	 * inserting fields here changes what build() passes where; with several Strings and booleans
	 * side by side, such a swap would still compile.
	 */
	String key;
	String title;
	String subtitle;
	String category;
	Account owner;
	Owner parent;
	boolean active;
	boolean visible;
	boolean locked;
	boolean enabled;
	boolean archived;
	LocalizedMessage priority;
	boolean deleted;
	LocalDateTime createdAt;
	LocalDateTime updatedAt;
	LocalDateTime expiresAt;
	String note;
	boolean pinned;
	LocalDateTime scheduledAt;
	/**
	 * These boxed fields stay null when never set, unlike the primitive flags, so callers must
	 * check before unboxing them.
	 */
	Integer sortOrder;
	Integer count;
	Boolean hidden;
	String tag;

	/**
	 * Each setter stores its value and returns the same builder for chaining; nothing is
	 * validated, so a null key or title reaches build() unchanged.
	 */
	public static class Builder {
		private String key;
		private String title;
		private String subtitle;
		private String category;
		private Account owner;
		private Owner parent;
		private boolean active =false;
		private boolean visible = false;
		private boolean locked = false;
		/**
		 * Enabled is the only flag defaulting to true; every other primitive flag starts false,
		 * and object fields start null.
		 */
		private boolean enabled = true;
		private boolean archived = false;
		private LocalizedMessage priority;
		private boolean deleted = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;
		private String note;
		private boolean pinned = false;
		private LocalDateTime scheduledAt;
		private Integer sortOrder;
		private Integer count;
		private Boolean hidden;
		private String tag;

		public Builder setKey(String key) {
			this.key = key;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder setCategory(String category) {
			this.category = category;
			return this;
		}

		public Builder setOwner(Account owner) {
			this.owner = owner;
			return this;
		}

		public Builder setParent(Owner parent) {
			this.parent = parent;
			return this;
		}

		public Builder setActive(boolean active) {
			this.active = active;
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

		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder setArchived(boolean archived) {
			this.archived = archived;
			return this;
		}

		public Builder setPriority(LocalizedMessage priority) {
			this.priority = priority;
			return this;
		}

		public Builder setDeleted(boolean deleted) {
			this.deleted = deleted;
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

		public Builder setNote(String note) {
			this.note = note;
			return this;
		}

		public Builder setPinned(boolean pinned) {
			this.pinned = pinned;
			return this;
		}

		public Builder setScheduledAt(LocalDateTime scheduledAt) {
			this.scheduledAt = scheduledAt;
			return this;
		}

		public Builder setSortOrder(Integer sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		public Builder setCount(Integer count) {
			this.count = count;
			return this;
		}

		public Builder setHidden(Boolean hidden) {
			this.hidden = hidden;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * Each call creates a new Config from the builder's current values, so one builder can be
		 * changed and built again without affecting earlier results.
		 */
		public Config build() {
			return new Config(key, title, subtitle, category,
					owner, parent, active, visible, locked,
					enabled, archived, priority, deleted,
					createdAt, updatedAt, expiresAt, note, pinned,
					scheduledAt, sortOrder, count, hidden, tag);
		}
	}


}
