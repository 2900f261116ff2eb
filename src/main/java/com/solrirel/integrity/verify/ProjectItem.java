/*
 * Holds one item's text fields, owner and parent, display flags, timestamps and optional extras,
 * read only through Lombok getters. The nested Builder collects values through chained setters,
 * and build() passes all 23 to the all-args constructor. Unset object fields stay null, and every
 * primitive flag starts false except expanded, which starts true.
 */
package com.solrirel.integrity.verify;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The generated constructor takes its parameters in field declaration order, so moving or adding a
 * field here means changing the argument list in build() the same way.
 */
@AllArgsConstructor
public final class ProjectItem implements LicenseStatus {
	@Getter
	private String name, path, description, url;
	@Getter
	private Role owner;
	@Getter
	private Owner parent;
	/**
	 * Lombok names boolean getters isVisible, isEnabled and so on, rather than getVisible.
	 */
	@Getter
	private boolean visible, enabled, readOnly, expanded, selected;
	@Getter
	private LocalizedMessage folder;
	@Getter
	private boolean locked;
	@Getter
	private LocalDateTime created, modified, accessed;
	@Getter
	private String comment;
	@Getter
	private boolean starred;
	@Getter
	private LocalDateTime expires;
	/**
	 * These are wrapper types, so an unset priority or version reads back as null, not zero.
	 */
	@Getter
	private Integer priority, version;
	/**
	 * Because marked is a Boolean wrapper, Lombok names its getter getMarked, and the value may be
	 * null, so check for null before unboxing.
	 */
	@Getter
	private Boolean marked;
	@Getter
	private String tag;

	/**
	 * A builder can be reused: each build() call makes a new item from the values set so far. For
	 * example, new Builder().name("").build() gives an item named "", expanded, not visible, with
	 * a null path.
	 */
	public static class Builder {
		private String name, path, description, url;
		private Role owner;
		private Owner parent;
		// items are expanded unless told otherwise
		private boolean visible = false, enabled = false, readOnly = false, expanded = true, selected = false;
		private LocalizedMessage folder;
		private boolean locked = false;
		private LocalDateTime created, modified, accessed;
		private String comment;
		private boolean starred = false;
		private LocalDateTime expires;
		private Integer priority, version;
		private Boolean marked;
		private String tag;

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder path(String path) {
			this.path = path;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder owner(Role owner) {
			this.owner = owner;
			return this;
		}

		public Builder parent(Owner parent) {
			this.parent = parent;
			return this;
		}

		public Builder visible(boolean visible) {
			this.visible = visible;
			return this;
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder readOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}

		public Builder expanded(boolean expanded) {
			this.expanded = expanded;
			return this;
		}

		public Builder selected(boolean selected) {
			this.selected = selected;
			return this;
		}

		public Builder folder(LocalizedMessage folder) {
			this.folder = folder;
			return this;
		}

		public Builder locked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder created(LocalDateTime created) {
			this.created = created;
			return this;
		}

		public Builder modified(LocalDateTime modified) {
			this.modified = modified;
			return this;
		}

		public Builder accessed(LocalDateTime accessed) {
			this.accessed = accessed;
			return this;
		}

		public Builder comment(String comment) {
			this.comment = comment;
			return this;
		}

		public Builder starred(boolean starred) {
			this.starred = starred;
			return this;
		}

		public Builder expires(LocalDateTime expires) {
			this.expires = expires;
			return this;
		}

		public Builder priority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder version(Integer version) {
			this.version = version;
			return this;
		}

		public Builder marked(Boolean marked) {
			this.marked = marked;
			return this;
		}

		public Builder tag(String tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * Arguments must follow the field order exactly. Several neighbours share a type (name,
		 * path, description and url are all Strings), so a swap still compiles and silently stores
		 * values in the wrong fields.
		 */
		public ProjectItem build() {
			return new ProjectItem(name, path, description, url,
					owner, parent, visible, enabled, readOnly,
					expanded, selected, folder, locked, created,
					modified, accessed, comment, starred, expires,
					priority, version, marked, tag);
		}
	}

}
