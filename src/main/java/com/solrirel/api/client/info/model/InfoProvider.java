/*
 * A data holder that implements LicenseStatus, built through the nested Builder or the Lombok
 * all-arguments constructor. Callers set fields on the Builder in any order and then call build,
 * which passes every value to the constructor. Lombok generates read-only getters. Title and
 * description have no getters of their own and are reached only through the LicenseStatus methods
 * getProductId and getProductVersion.
 */
package com.solrirel.api.client.info.model;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.model.InfoType;
import com.solrirel.account.role.Owner;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class InfoProvider implements LicenseStatus {
	// Identity fields, exposed through getProductId / getProductVersion
	@Getter(AccessLevel.NONE)
	private String title;
	@Getter(AccessLevel.NONE)
	private String description;
	private String category;
	private String location;
	private InfoType type;
	private Owner parent;

	// Boolean flags
	private boolean active;
	private boolean visible;
	private boolean recurring;
	private boolean enabled;
	private boolean notify;

	private LocalizedMessage status;
	private boolean pinned;
	private LocalDateTime startTime;
	private LocalDateTime endTime;
	private LocalDateTime createdAt;
	private String note;
	private boolean closed;
	private LocalDateTime expiresAt;
	private Integer priority;
	private Integer count;

	// Flags / tagging
	private Boolean flagged;
	private String label;

	/**
	 * Each setter stores its value and returns this same builder, so calls can be chained. Object
	 * fields left unset reach the instance as null, and primitive flags take the defaults declared
	 * here.
	 */
	public static class Builder {
		private String title;
		private String description;
		private String category;
		private String location;
		private InfoType type;
		private Owner parent;
		private boolean active = false;
		private boolean visible = false;
		private boolean recurring = false;
		/**
		 * This is the only flag that defaults to true, so a builder that never calls setEnabled
		 * produces an enabled instance.
		 */
		private boolean enabled = true;
		private boolean notify = false;

		private LocalizedMessage status;
		private boolean pinned = false;
		private LocalDateTime startTime;
		private LocalDateTime endTime;
		private LocalDateTime createdAt;
		private String note;
		private boolean closed = false;
		private LocalDateTime expiresAt;
		private Integer priority;
		private Integer count;
		private Boolean flagged;
		private String label;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setCategory(String category) {
			this.category = category;
			return this;
		}

		public Builder setLocation(String location) {
			this.location = location;
			return this;
		}

		public Builder setType(InfoType type) {
			this.type = type;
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

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder setNotify(boolean notify) {
			this.notify = notify;
			return this;
		}

		public Builder setStatus(LocalizedMessage status) {
			this.status = status;
			return this;
		}

		public Builder setPinned(boolean pinned) {
			this.pinned = pinned;
			return this;
		}

		public Builder setStartTime(LocalDateTime startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder setEndTime(LocalDateTime endTime) {
			this.endTime = endTime;
			return this;
		}

		public Builder setCreatedAt(LocalDateTime createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public Builder setNote(String note) {
			this.note = note;
			return this;
		}

		public Builder setClosed(boolean closed) {
			this.closed = closed;
			return this;
		}

		public Builder setExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public Builder setPriority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder setCount(Integer count) {
			this.count = count;
			return this;
		}

		public Builder setFlagged(Boolean flagged) {
			this.flagged = flagged;
			return this;
		}

		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}

		/**
		 * Arguments are positional and must match the field declaration order. Several neighbours
		 * share a type (booleans, Strings, LocalDateTimes), so swapping two of them would still
		 * compile but would silently assign the wrong values. Each call creates a fresh instance
		 * from the builder's current values.
		 */
		public InfoProvider build() {
			return new InfoProvider(
					title, description, category, location,
					type, parent, active, visible, recurring,
					enabled, notify,
					status, pinned, startTime, endTime, createdAt, note, closed, expiresAt,
					priority, count, flagged, label);
		}
	}

	/**
	 * The LicenseStatus product id is the title value, for example "Pro" if setTitle("Pro") was
	 * called.
	 */
	@Override
	public String getProductId() {
		return title;
	}

	@Override
	public String getProductVersion() {
		return description;
	}

}
