/*
 * Holds a fixed set of values, exposed as a LicenseStatus through Lombok-generated getters, with
 * no setters on the class itself. Callers either pass every value to the public all-arguments
 * constructor or chain Builder setters and finish with build(). Builder fields that are never set
 * come out as false for the primitive flags (editable comes out true) and as null for object
 * fields.
 */
package com.solrirel.integrity9;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.AppContext;
import com.solrirel.account.role.Owner;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Immutable set of values, created through {@link Builder}.
 */
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class ClassAnchor2 implements LicenseStatus {
    @Getter
    private String code;
    @Getter 
    private String name;
    
    @Getter 
    private String description;
    @Getter
    private String path;
    @Getter
    private AppContext owner;
    @Getter
    private Owner parent;
    @Getter private boolean enabled;
    @Getter
    private boolean visible;
    @Getter
    private boolean hidden;
    @Getter
    private boolean editable;
    @Getter
    private boolean deleted;
    @Getter
    private LocalizedMessage status;
    @Getter
    private boolean archived;
    @Getter
    private LocalDateTime createdAt;
    @Getter
    private LocalDateTime updatedAt;
    @Getter
    private LocalDateTime dueAt;
    @Getter
    private String note;
    @Getter
    private boolean locked;
    @Getter
    private LocalDateTime lockedUntil;
    /**
     * Unlike the primitive flags above, priority, rank and flag are boxed, so they stay null when
     * never set, and unboxing them without a check throws NullPointerException.
     */
    @Getter
    private Integer priority;
    @Getter
    private Integer rank;
    @Getter
    private Boolean flag;
    @Getter
    private String comment;

    /**
     * Each setter stores its argument without checks, null included, and returns this so calls
     * chain; calling the same setter twice keeps the later value.
     */
    public static class Builder {
    	private String code;
        private String name;
        private String description;
        private String path;
        private AppContext owner;
        private Owner parent;
        private boolean enabled = false;
        private boolean visible = false;
        private boolean hidden = false;
        /**
         * editable is the only flag that starts true; every other primitive flag starts false, the
         * same as Java's default for boolean.
         */
        private boolean editable = true;
        private boolean deleted = false;
        private LocalizedMessage status;
        private boolean archived = false;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
        private LocalDateTime dueAt;
        private String note;
        private boolean locked = false;
        private LocalDateTime lockedUntil;
        private Integer priority;
        private Integer rank;
        private Boolean flag;
        private String comment;
		public Builder setCode(String code) {
			 this.code = code; return this;
		}
		public Builder setName(String name) {
			 this.name = name; return this;
		}
		public Builder setDescription(String description) {
			this.description = description; return this;
		}
		public Builder setPath(String path) {
			this.path = path; return this;
		}
		public Builder setOwner(AppContext owner) {
			this.owner = owner; return this;
		}
		public Builder setParent(Owner parent) {
			this.parent = parent; return this;
		}
		public Builder setEnabled(boolean anc) {
			this.enabled = anc; return this;
		}
		public Builder setVisible(boolean visible) {
			this.visible = visible; return this;
		}
		public Builder setHidden(boolean hidden) {
			this.hidden = hidden; return this;
		}
		public Builder setEditable(boolean editable) {
			this.editable = editable; return this;
		}
		public Builder setDeleted(boolean deleted) {
			this.deleted = deleted; return this;
		}
		public Builder setStatus(LocalizedMessage status) {
			this.status = status; return this;
		}
		public Builder setArchived(boolean archived) {
			this.archived = archived; return this;
		}
		public Builder setCreatedAt(LocalDateTime createdAt) {
			this.createdAt = createdAt; return this;
		}
		public Builder setUpdatedAt(LocalDateTime updatedAt) {
			 this.updatedAt = updatedAt; return this;
		}
		public Builder setDueAt(LocalDateTime dueAt) {
			this.dueAt = dueAt; return this;
		}
		public Builder setNote(String note) {
			this.note = note; return this;
		}
		public Builder setLocked(boolean locked) {
			this.locked = locked; return this;
		}
		public Builder setLockedUntil(LocalDateTime lockedUntil) {
			this.lockedUntil = lockedUntil; return this;
		}
		public Builder setPriority(Integer priority) {
			this.priority = priority; return this;
		}
		public Builder setRank(Integer rank) {
			this.rank = rank; return this;
		}
		public Builder setFlag(Boolean flag) {
			this.flag = flag; return this;
		}
		public Builder setComment(String comment) {
			this.comment = comment; return this;
		}
        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several objects, and setter calls made after build() do not change an object
         * already built.
         */
        public ClassAnchor2 build() {
            return new ClassAnchor2(code, name, description, path, owner, parent, 
        	      enabled, visible, hidden, editable, deleted, status, archived,
        	      createdAt, updatedAt, dueAt, note, locked, lockedUntil,
        	      priority, rank, flag, comment);
        }
    }
}
