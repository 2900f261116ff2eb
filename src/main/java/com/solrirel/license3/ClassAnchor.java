/*
 * Holds one record's names, path, category, owner, flags, timestamps and ordering values, exposed
 * through Lombok-generated getters and set once through the generated all-args constructor, since
 * no setters are declared. That constructor takes the fields in declaration order, which the
 * nested Builder depends on: values are collected through chained setters that each return the
 * same builder, and build passes them positionally. Builder fields that are never set reach the
 * constructor as null for object and wrapper types and as the Builder's declared defaults for the
 * primitive flags.
 */
package com.solrirel.license3;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Category;
import com.solrirel.account.role.Owner;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class ClassAnchor implements LicenseStatus {

	private String name;
	private String path;
	private String title;
	private String subtitle;
	private Category category;
	private Owner group;
	private boolean pinned;
	private boolean starred;
	private boolean hidden;
	private boolean visible;
	private boolean locked;
	private LocalizedMessage syncMode;
	private boolean archived;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime lastOpenedAt;
	private String notes;
	private boolean shared;
	private LocalDateTime deletedAt;
	/**
	 * priority, sortOrder and enabled are wrapper types, so they stay null when the builder never
	 * sets them, whereas the primitive flags always hold true or false.
	 */
	private Integer priority;
	private Integer sortOrder;
	private Boolean enabled;
	private String tag;

	/**
	 * A Builder is mutable and build does not reset it, so calling build twice yields two separate
	 * anchors with the same values, and calling a setter again overwrites the earlier value.
	 */
	public static class Builder {

		private String name;
		private String path;
		private String title;
		private String subtitle;
		private Category category;
		private Owner group;
		private boolean pinned = false;
		private boolean starred = false;
		private boolean hidden = false;
		/**
		 * visible is the only flag that defaults to true, so an anchor built without any flag
		 * setters is visible but not pinned, starred, hidden, locked, archived or shared.
		 */
		private boolean visible = true;
		private boolean locked = false;
		private LocalizedMessage syncMode;
		private boolean archived = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime lastOpenedAt;
		private String notes;
		private boolean shared = false;
		private LocalDateTime deletedAt;
		private Integer priority;
		private Integer sortOrder;
		private Boolean enabled;
		private String tag;

		/**
		 * Setters store their argument without checks, so null is accepted and simply passed on to
		 * build.
		 */
		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder path(String path) {
			this.path = path;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder subtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder category(Category category) {
			this.category = category;
			return this;
		}

		public Builder group(Owner group) {
			this.group = group;
			return this;
		}

		public Builder pinned(boolean pinned) {
			this.pinned = pinned;
			return this;
		}

		public Builder starred(boolean starred) {
			this.starred = starred;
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

		public Builder syncMode(LocalizedMessage syncMode) {
			this.syncMode = syncMode;
			return this;
		}

		public Builder archived(boolean archived) {
			this.archived = archived;
			return this;
		}

		public Builder createdAt(LocalDateTime createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public Builder updatedAt(LocalDateTime updatedAt) {
			this.updatedAt = updatedAt;
			return this;
		}

		public Builder lastOpenedAt(LocalDateTime lastOpenedAt) {
			this.lastOpenedAt = lastOpenedAt;
			return this;
		}

		public Builder notes(String notes) {
			this.notes = notes;
			return this;
		}

		public Builder shared(boolean shared) {
			this.shared = shared;
			return this;
		}

		public Builder deletedAt(LocalDateTime deletedAt) {
			this.deletedAt = deletedAt;
			return this;
		}

		public Builder priority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder sortOrder(Integer sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		public Builder enabled(Boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder tag(String tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * Arguments must follow the outer class's field declaration order because the generated
		 * constructor is positional; swapping two arguments of the same type, such as title and
		 * subtitle or createdAt and updatedAt, would still compile but put each value in the
		 * other's field.
		 */
		public ClassAnchor build() {
			return new ClassAnchor(name, path, title, subtitle,
					category, group, pinned, starred, hidden,
					visible, locked, syncMode, archived, createdAt,
					updatedAt, lastOpenedAt, notes, shared, deletedAt,
					priority, sortOrder, enabled, tag);
		}

	}

}
