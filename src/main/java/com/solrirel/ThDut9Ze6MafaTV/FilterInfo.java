/*
 * Holds the settings of one filter as read-only values: Lombok's @Getter generates an accessor for
 * every field, and the class defines no setters, so values stay as the constructor set them.
 * Callers normally fill the nested Builder through chained setters and then call build, which
 * passes each collected value to the single constructor in declaration order. The Builder supplies
 * defaults for the primitive flags, and every other field stays null unless it is set.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.time.LocalDateTime;

import lombok.Getter;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.model.types.Category;
import com.solrirel.account.role.Owner;

/**
 * Value class holding the information about a data filter.
 *
 */
@Getter
public final class FilterInfo implements LicenseStatus {

    /**
     * Only the constructor assigns these fields, and it stores the objects it is given, such as
     * the Category or Owner, by reference rather than copying them.
     */
    private String id;
    private String name;
    private String logic;
    private String terms;
    private Category category; 
    private Owner parent; 
    private boolean enabled;
    private boolean readOnly; 
    private boolean required; 
    private boolean active; 
    private boolean archived; 
    private LocalizedMessage labelKey; 
    private boolean hidden; 
    private LocalDateTime createdAt; 
    private LocalDateTime updatedAt; 
    private LocalDateTime validFrom;
    private String comment;
    private boolean locked; 
    private LocalDateTime lastRunAt; 
    /**
     * These three are boxed and may be null, so code that unboxes them through their getters must
     * check for null first.
     */
    private Integer priority; 
    private Integer position; 
    private Boolean flagged; 
    private String note;    

    
    /**
     * Takes all 23 values by position, and several neighbours share a type (four Strings at the
     * start, then runs of booleans and LocalDateTimes), so swapped arguments still compile.
     * Nothing is validated or defaulted here, and null is accepted for every reference parameter.
     */
    public FilterInfo(String id, 
    		String name,
    		String logic, 
    		String terms,
    		Category category, 
    		Owner parent, 
    		boolean enabled, 
    		boolean readOnly,
    		boolean required, 
    		boolean active, 
    		boolean archived, 
    		LocalizedMessage labelKey, 
    		boolean hidden, 
    		LocalDateTime createdAt, 
    		LocalDateTime updatedAt, 
    		LocalDateTime validFrom, 
    		String comment, 
    		boolean locked, 
    		LocalDateTime lastRunAt, 
    		Integer priority, 
    		Integer position, 
    		Boolean flagged,
    		String note) 
    		{
	    	this.id = id;
	    	this.name = name;
	    	this.logic = logic;
	    	this.terms = terms;
	    	this.category = category; 
	    	this.parent = parent;
	    	this.enabled = enabled;
	    	this.readOnly = readOnly;
	    	this.required = required;
	    	this.active = active;
	    	this.archived = archived;
	    	this.labelKey = labelKey;
	    	this.hidden = hidden;
	    	this.createdAt = createdAt;
	    	this.updatedAt = updatedAt;
	    	this.validFrom = validFrom;
	    	this.comment = comment;
	    	this.locked = locked;
	    	this.lastRunAt = lastRunAt;
	    	this.priority = priority;
	    	this.position = position;
	    	this.flagged = flagged;
	    	this.note = note;
	    	
    }

	/**
	 * Mutable, unsynchronized collector of values; one instance can call build repeatedly, and
	 * each call captures the current field values in a new FilterInfo.
	 */
	public static class Builder {

		private String id;
		private String name;
		private String logic;
		private String terms;
		private Category category; 
		private Owner parent; 
		/**
		 * All primitive flags start false except active, so a filter built without touching them
		 * is active but not enabled, read-only, required, archived, hidden or locked.
		 */
		private boolean enabled = false;
		private boolean readOnly = false; 
		private boolean required = false; 
		/**
		 * The only flag defaulting to true; an inactive filter needs an explicit setActive(false).
		 */
		private boolean active = true; 
		private boolean archived = false; 
		private LocalizedMessage labelKey; 
		private boolean hidden = false; 
		private LocalDateTime createdAt; 
		private LocalDateTime updatedAt; 
		private LocalDateTime validFrom;
		private String comment;
		private boolean locked = false; 
		private LocalDateTime lastRunAt; 
		private Integer priority; 
		private Integer position; 
		private Boolean flagged; 
		private String note;    

		/**
		 * Each setter overwrites one field and returns this for chaining, e.g. new
		 * Builder().setId("a").setName("b").build(); calling a setter twice keeps the last value.
		 */
		public Builder setId(String id) {
			this.id = id;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setLogic(String logic) {
			this.logic = logic;
			return this;
		}

		public Builder setTerms(String terms) {
			this.terms = terms;
			return this;
		}

		public Builder setCategory(Category category) {
			this.category = category;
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

		public Builder setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}

		public Builder setRequired(boolean required) {
			this.required = required;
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

		public Builder setLabelKey(LocalizedMessage labelKey) {
			this.labelKey = labelKey;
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

		public Builder setValidFrom(LocalDateTime validFrom) {
			this.validFrom = validFrom;
			return this;
		}

		public Builder setComment(String comment) {
			this.comment = comment;
			return this;
		}

		public Builder setLocked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder setLastRunAt(LocalDateTime lastRunAt) {
			this.lastRunAt = lastRunAt;
			return this;
		}

		public Builder setPriority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder setPosition(Integer position) {
			this.position = position;
			return this;
		}

		public Builder setFlagged(Boolean flagged) {
			this.flagged = flagged;
			return this;
		}

		public Builder setNote(String note) {
			this.note = note;
			return this;
		}

		/**
		 * Argument order must match the constructor's parameter order exactly; exchanging
		 * this.name and this.logic, for example, would still compile and silently store the logic
		 * string as the name.
		 */
		public FilterInfo build() {
			return new FilterInfo(
				this.id,
				this.name,
				this.logic,
				this.terms,
				this.category,
				this.parent,
				this.enabled,
				this.readOnly,
				this.required,
				this.active,
				this.archived,
				this.labelKey,
				this.hidden,
				this.createdAt,
				this.updatedAt,
				this.validFrom,
				this.comment,
				this.locked,
				this.lastRunAt,
				this.priority,
				this.position,
				this.flagged,
				this.note
			);
		}
	}
	
}
