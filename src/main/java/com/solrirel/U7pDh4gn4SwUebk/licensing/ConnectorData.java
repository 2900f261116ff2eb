/*
 * Holds a read-only record served through the LicenseStatus interface, filled once through its
 * constructor or its nested Builder. The Builder gathers values through chained with* calls and
 * hands them all to the constructor in build. Callers then read them back through the interface
 * getters and getNote. No method in the class reassigns a field after construction, so one
 * instance keeps the values it was built with.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.context.Role;

public final class ConnectorData implements LicenseStatus {
	private String name;
	private String label;
	private String title;
	private String tooltip;
	private Role source;
	private Owner target;
	private boolean visible;
	private boolean editable;
	private boolean selected;
	private boolean enabled;
	private boolean locked;
	private LocalizedMessage style;
	private boolean highlighted;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime deletedAt;
	private String comment;
	private boolean archived;
	private LocalDateTime expiresAt;
	private Integer priority;
	private Integer order;
	private Boolean draggable;
	private String note;

	/**
	 * Stores every argument as given, with no null checks or validation. Any null reference or
	 * Integer/Boolean passed here is returned unchanged by its getter.
	 */
	public ConnectorData(String name, String label, String title, String tooltip,
						 Role source, Owner target, boolean visible,
						 boolean editable, boolean selected, boolean enabled, boolean locked,
						 LocalizedMessage style, boolean highlighted,
						 LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime deletedAt, String comment,
						 boolean archived, LocalDateTime expiresAt, Integer priority, Integer order, Boolean draggable,
						 String note) {
		this.name = name;
		this.label = label;
		this.title = title;
		this.tooltip = tooltip;
		this.source = source;
		this.target = target;
		this.visible = visible;
		this.editable = editable;
		this.selected = selected;
		this.enabled = enabled;
		this.locked = locked;
		this.style = style;
		this.highlighted = highlighted;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.deletedAt = deletedAt;
		this.comment = comment;
		this.archived = archived;
		this.expiresAt = expiresAt;
		this.priority = priority;
		this.order = order;
		this.draggable = draggable;
		this.note = note;
	}

	@Override
	public String getProductId() {
		// The interface's product id is served from the name field.
		return this.name;
	}

	@Override
	public String getProductVersion() {
		// The product version is served from the label field.
		return this.label;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String getTooltip() {
		return this.tooltip;
	}

	@Override
	public Role getSource() {
		return this.source;
	}

	@Override
	public Owner getTarget() {
		return this.target;
	}

	@Override
	public boolean isValid() {
		// Validity is served from the visible flag, so an instance built without withVisible(true)
		// reports itself as not valid.
		return this.visible;
	}

	@Override
	public boolean isEditable() {
		return this.editable;
	}

	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public boolean isLocked() {
		return this.locked;
	}

	@Override
	public LocalizedMessage getStyle() {
		return this.style;
	}

	@Override
	public boolean isHighlighted() {
		return this.highlighted;
	}

	@Override
	public LocalDateTime getCreatedAt() {
		return this.createdAt;
	}

	@Override
	public LocalDateTime getUpdatedAt() {
		return this.updatedAt;
	}

	@Override
	public LocalDateTime getDeletedAt() {
		return this.deletedAt;
	}

	@Override
	public String getComment() {
		return this.comment;
	}

	@Override
	public boolean isArchived() {
		return this.archived;
	}

	@Override
	public LocalDateTime getExpiresAt() {
		return this.expiresAt;
	}

	@Override
	public Integer getPriority() {
		return this.priority;
	}

	@Override
	public Integer getOrder() {
		return this.order;
	}

	@Override
	public Boolean isDraggable() {
		// Returns the boxed draggable field, so it yields null when the Builder never set it.
		return this.draggable;
	}


	/**
	 * Collects values field by field before one ConnectorData is created. Each with* method
	 * returns this builder, so calls chain, and setting a field twice keeps the last value.
	 */
	public static class Builder {
		private String name;
		private String label;
		private String title;
		private String tooltip;
		private Role source;
		private Owner target;
		/**
		 * The boolean flags start as false, except enabled below, which starts as true. Every
		 * reference field starts as null.
		 */
		private boolean visible = false;
		private boolean editable = false;
		private boolean selected = false;
		/**
		 * enabled is the only flag that defaults to true, so a built instance reports isEnabled
		 * true unless withEnabled(false) was called.
		 */
		private boolean enabled = true;
		private boolean locked = false;
		private LocalizedMessage style;
		private boolean highlighted = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime deletedAt;
		private String comment;
		private boolean archived = false;
		private LocalDateTime expiresAt;
		private Integer priority;
		private Integer order;
		private Boolean draggable;
		private String note;

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withLabel(String label) {
			this.label = label;
			return this;
		}

		public Builder withTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder withTooltip(String tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public Builder withSource(Role source) {
			this.source = source;
			return this;
		}

		public Builder withTarget(Owner target) {
			this.target = target;
			return this;
		}

		public Builder withVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		public Builder withEditable(boolean editable) {
			this.editable = editable;
			return this;
		}

		public Builder withSelected(boolean selected) {
			this.selected = selected;
			return this;
		}

		public Builder withEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder withLocked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder withStyle(LocalizedMessage style) {
			this.style = style;
			return this;
		}

		public Builder withHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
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

		public Builder withDeletedAt(LocalDateTime deletedAt) {
			this.deletedAt = deletedAt;
			return this;
		}

		public Builder withComment(String comment) {
			this.comment = comment;
			return this;
		}

		public Builder withArchived(boolean archived) {
			this.archived = archived;
			return this;
		}

		public Builder withExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public Builder withPriority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder withOrder(Integer order) {
			this.order = order;
			return this;
		}

		public Builder withDraggable(Boolean draggable) {
			this.draggable = draggable;
			return this;
		}

		public Builder withNote(String note) {
			this.note = note;
			return this;
		}

		/**
		 * Passes the current values positionally in constructor order, so adding a field means
		 * updating both lists together. Each call creates a new instance, and later with* calls do
		 * not alter one already built.
		 */
		public ConnectorData build() {
			return new ConnectorData(
				name,
				label,
				title,
				tooltip,
				source,
				target,
				visible,
				editable,
				selected,
				enabled,
				locked,
				style,
				highlighted,
				createdAt,
				updatedAt,
				deletedAt,
				comment,
				archived,
				expiresAt,
				priority,
				order,
				draggable,
				note
			);
		}
	}

	/**
	 * Unlike the other getters, this is not an interface override, so the note is reachable only
	 * through the concrete type.
	 */
	public String getNote() {
		return note;
	}
}
