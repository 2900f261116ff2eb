/*
 * Carries the settings of one diagram theme element as a value object and exposes them through the
 * LicenseStatus interface, whose getters read the fields directly. Instances are assembled with
 * the nested Builder, which holds the defaults and passes every value to the Lombok all-args
 * constructor in one call. Nothing in the class changes a field afterwards. Several interface
 * getters read fields with different names, so interface callers see key, label and visible under
 * product and validity names.
 */
package com.solrirel.diagram.core;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a constructor taking all 23 fields in declaration order, and build depends on
 * that order, so reordering or adding a field here requires the same change to the argument list
 * in build.
 */
@AllArgsConstructor
public final class ThemeElement implements LicenseStatus {

	private String key;
	private String label;
	private String category;
	private String tooltip;
	private Role theme;
	private Owner style;
	private boolean visible;
	private boolean enabled;
	private boolean readOnly;
	private boolean selectable;
	private boolean collapsed;
	private LocalizedMessage elementType;
	@Getter
	private boolean hidden;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime expiresAt;
	private String summary;
	private boolean pinned;
	private LocalDateTime deletedAt;
	/**
	 * order, priority and locked are boxed and stay null when the builder never set them, unlike
	 * the primitive flags, which always receive a builder default.
	 */
	private Integer order;
	private Integer priority;
	private Boolean locked;
	/**
	 * note likewise gets only a Lombok-generated getNote.
	 */
	@Getter
	private String note;

	/**
	 * LicenseStatus callers receive the element key as the product identifier.
	 */
	@Override
	public String getProductId() {
		return key;
	}

	/**
	 * The product version reported to callers is the label.
	 */
	@Override
	public String getProductVersion() {
		return label;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public String getTooltip() {
		return tooltip;
	}

	@Override
	public Role getTheme() {
		return theme;
	}

	@Override
	public Owner getStyle() {
		return style;
	}

	/**
	 * Validity is the visible flag, so an element built without setVisible(true) reports itself as
	 * not valid.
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
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean isSelectable() {
		return selectable;
	}

	@Override
	public boolean isCollapsed() {
		return collapsed;
	}

	@Override
	public LocalizedMessage getElementType() {
		return elementType;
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
	public String getSummary() {
		return summary;
	}

	@Override
	public boolean isPinned() {
		return pinned;
	}

	@Override
	public LocalDateTime getDeletedAt() {
		return deletedAt;
	}

	@Override
	public Integer getOrder() {
		return order;
	}

	@Override
	public Integer getPriority() {
		return priority;
	}

	@Override
	public Boolean getLocked() {
		return locked;
	}

	/**
	 * Each setter stores its argument and returns this same builder so calls can be chained; an
	 * object field that is never set reaches the element as null.
	 */
	@SuppressWarnings("unused")
	public static class Builder {
		private String key;
		private String label;
		private String category;
		private String tooltip;
		private Role theme;
		private Owner style;
		/**
		 * All primitive flags start false except selectable, which starts true, so new
		 * Builder().build() yields an element that is invisible (and so not valid), disabled and
		 * selectable.
		 */
		private boolean visible = false;
		private boolean enabled = false;
		private boolean readOnly = false;
		private boolean selectable = true;
		private boolean collapsed = false;
		private LocalizedMessage elementType;
		private boolean hidden = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;
		private String summary;
		private boolean pinned = false;
		private LocalDateTime deletedAt;
		private Integer order;
		private Integer priority;
		private Boolean locked;
		private String note;

		public Builder setKey(String key) {
			this.key = key;
			return this;
		}

		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}

		public Builder setCategory(String category) {
			this.category = category;
			return this;
		}

		public Builder setTooltip(String tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public Builder setTheme(Role theme) {
			this.theme = theme;
			return this;
		}

		public Builder setStyle(Owner style) {
			this.style = style;
			return this;
		}

		public Builder setVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}

		public Builder setSelectable(boolean selectable) {
			this.selectable = selectable;
			return this;
		}

		public Builder setCollapsed(boolean collapsed) {
			this.collapsed = collapsed;
			return this;
		}

		public Builder setElementType(LocalizedMessage elementType) {
			this.elementType = elementType;
			return this;
		}

		public Builder setHidden(boolean hidden) {
			this.hidden = hidden;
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

		public Builder setSummary(String summary) {
			this.summary = summary;
			return this;
		}

		public Builder setPinned(boolean pinned) {
			this.pinned = pinned;
			return this;
		}

		public Builder setDeletedAt(LocalDateTime deletedAt) {
			this.deletedAt = deletedAt;
			return this;
		}

		public Builder setOrder(Integer order) {
			this.order = order;
			return this;
		}

		public Builder setPriority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder setLocked(Boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder setNote(String note) {
			this.note = note;
			return this;
		}

		/**
		 * Each call creates a new element from the builder's current values, so the builder can be
		 * reused, and later setter calls do not alter elements already built, although object
		 * references are passed as they are.
		 */
		public ThemeElement build() {
			return new ThemeElement(key, label, category, tooltip, theme, style,
					visible, enabled, readOnly, selectable, collapsed, elementType, hidden,
					createdAt, updatedAt, expiresAt, summary, pinned, deletedAt,
					order, priority, locked, note);
		}
	}
}
