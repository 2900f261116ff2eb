/*
 * Holds a flat set of descriptive text, flags, timestamps and numeric ordering values, and is
 * typed as LicenseStatus. Instances are made either by the all-argument constructor or by the
 * nested Builder. The Builder collects values one setter at a time, then passes them all to that
 * constructor in its parameter order. Its defaults leave every unset primitive flag false except
 * active, which is true, while unset object fields stay null. The class exposes only generated
 * getters, so values stay as built.
 */
package com.solrirel.integrity.check.model.impl;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Kind;
import com.solrirel.account.role.Owner;

import lombok.Getter;

/**
 * Lombok generates one getter per field; primitive boolean fields get is-prefixed names such as
 * isEnabled(), while the boxed Boolean flag gets getFlag().
 */
@Getter
public final class InfoProvider implements LicenseStatus {
    // INFO block
    private String title;
    private String subtitle;
    private String summary;
    private String description;
    private Kind kind;
    private Owner parent;

    // PRIMITIFS block (pas de null)
    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean active; // défaut du Builder : true
    private boolean archived;

    private LocalizedMessage status;
    private boolean deleted;

    // DATE block
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime expiresAt;

    // OTHER block
    private String note;
    private boolean pinned;
    private LocalDateTime publishedAt;
    
    /**
     * These boxed Integer fields and the Boolean flag below can hold null, unlike the primitive
     * flags above. Callers reading priority, rank or flag must allow for an absent value, since
     * unboxing a null one throws NullPointerException.
     */
    private Integer priority;
    private Integer rank;
    
    private Boolean flag;
    private String label;

    /**
     * Arguments are positional and many share a type, so swapping two booleans or two dates still
     * compiles without warning. The Builder's build call must keep this exact order. No argument
     * is checked, so a null is stored as given.
     */
    public InfoProvider(String title, String subtitle, String summary, String description, Kind kind, Owner parent,
			boolean enabled, boolean visible, boolean locked, boolean active, boolean archived, LocalizedMessage status,
			boolean deleted, LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt, String note,
			boolean pinned, LocalDateTime publishedAt, Integer priority, Integer rank, Boolean flag, String label) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		this.summary = summary;
		this.description = description;
		this.kind = kind;
		this.parent = parent;
		this.enabled = enabled;
		this.visible = visible;
		this.locked = locked;
		this.active = active;
		this.archived = archived;
		this.status = status;
		this.deleted = deleted;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.expiresAt = expiresAt;
		this.note = note;
		this.pinned = pinned;
		this.publishedAt = publishedAt;
		this.priority = priority;
		this.rank = rank;
		this.flag = flag;
		this.label = label;
	}

	/**
	 * The Builder is mutable and keeps its values after build, so one Builder can produce several
	 * instances. Each later instance reflects any setters called in between, for example an
	 * instance built after setPinned(true) differs from an earlier one only in pinned.
	 */
	public static class Builder {

		private String title;
		private String subtitle;
		private String summary;
		private String description;
		private Kind kind;
		private Owner parent;

		/**
		 * These defaults decide what an instance holds when a setter is never called: every
		 * primitive flag is false except active.
		 */
		private boolean enabled = false;
		private boolean visible = false;
		private boolean locked = false;

		private boolean active = true;
		private boolean archived = false;

		private LocalizedMessage status;

		private boolean deleted = false;

		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;

		private String note;
		private boolean pinned = false;
		private LocalDateTime publishedAt;

		private Integer priority;
		private Integer rank;

		private Boolean flag;
		private String label;

		/**
		 * Each setter stores its argument unchecked and returns the same Builder so calls can be
		 * chained; calling one twice keeps only the last value.
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder setSummary(String summary) {
			this.summary = summary;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setKind(Kind kind) {
			this.kind = kind;
			return this;
		}

		public Builder setParent(Owner parent) {
			this.parent = parent;
			return this;
		}

		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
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

		public Builder setActive(boolean active) {
			this.active = active;
			return this;
		}

		public Builder setArchived(boolean archived) {
			this.archived = archived;
			return this;
		}

		public Builder setStatus(LocalizedMessage status) {
			this.status = status;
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

		public Builder setPublishedAt(LocalDateTime publishedAt) {
			this.publishedAt = publishedAt;
			return this;
		}

		public Builder setPriority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder setRank(Integer rank) {
			this.rank = rank;
			return this;
		}

		public Builder setFlag(Boolean flag) {
			this.flag = flag;
			return this;
		}

		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}

		/**
		 * Values are passed in the constructor's parameter order, and a new InfoProvider is
		 * created on every call.
		 */
		public InfoProvider build() {
			return new InfoProvider(
					title, subtitle, summary, description,
					kind, parent,
					enabled, visible, locked,
					active, archived,
					status,
					deleted,
					createdAt, updatedAt, expiresAt,
					note, pinned, publishedAt,
					priority, rank,
					flag, label
			);
		}
	}

}
