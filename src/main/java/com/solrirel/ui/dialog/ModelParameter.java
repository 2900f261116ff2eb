package com.solrirel.ui.dialog;

import java.time.LocalDateTime;

import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.TypeInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Model parameter with its descriptive texts, flags, timestamps and limits.
 *
 * <p>Instances are created with the nested {@link Builder}.</p>
 */
@Getter
@AllArgsConstructor()
public final class ModelParameter implements LicenseStatus
{
	/**
	 * Name of the parameter.
	 */
	private String name;


	/**
	 * Human-readable label for the parameter.
	 */
	private String label;


	/**
	 * Human-readable description of the parameter.
	 */
	private String description;


	/**
	 * Unit of measurement associated with the parameter value.
	 */
	private String unit;


	/**
	 * Type information of the parameter.
	 */
	private TypeInfo typeInfo;


	/**
	 * Parent to which this parameter belongs.
	 */
	private Owner parent;

	/**
	 * Whether the parameter must be provided.
	 */
	private boolean required;

	/**
	 * Whether this parameter is protected from modification.
	 */
	private boolean protectedFlag;


	/**
	 * Whether the parameter is fixed.
	 */
	private boolean fixed;


	/**
	 * Whether the parameter is visible.
	 */
	private boolean visible;

	/**
	 * Whether this parameter can be edited.
	 */
	private boolean editable;

	/**
	 * Optional value range of the parameter.
	 */
	private LocalizedMessage range;

	/**
	 * Whether the parameter is hidden.
	 */
	private boolean hidden;

	/**
	 * Timestamp at which this parameter was created.
	 */
	private LocalDateTime createdAt;

	/** Timestamp of the last update. */
	private LocalDateTime updatedAt;

	/**
	 * Timestamp at which this parameter expires.
	 */
	private LocalDateTime expiresAt;

	/**
	 * Free-text note associated with the parameter.
	 */
	private String note;


	/**
	 * Whether the parameter is locked against modification.
	 */
	private boolean locked;

	/**
	 * The timestamp when the parameter was locked.
	 */
	private LocalDateTime lockedAt;

	/**
	 * Minimum allowed value for this parameter.
	 */
	private Integer minimum;

	/**
	 * The maximum allowed value for this parameter.
	 */
	private Integer maximum;

	/** Activation state for the parameter. */
	private Boolean active;

	/**
	 * Comment associated with the parameter.
	 */
	@Getter
	private String comment;


	/**
	 * Builder for constructing {@link ModelParameter} instances.
	 *
	 * <p>All fields are optional.</p>
	 */
	public static class Builder
	{
		/**
		 * Reference fields without an initializer start as null, so build() passes null for every
		 * one that was never set.
		 */
		private String name;
		private String label;
		private String description;
		private String unit;
		private TypeInfo typeInfo;
		private Owner parent;
		private boolean required = false;
		private boolean protectedFlag = false;
		private boolean fixed = false;
		/**
		 * visible is the only flag that defaults to true, so a built parameter is visible unless
		 * withVisible(false) is called. It is set independently of hidden.
		 */
		private boolean visible = true;
		private boolean editable = false;
		private LocalizedMessage range;
		private boolean hidden = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime expiresAt;
		private String note;
		/**
		 * locked and lockedAt are independent, so lockedAt stays null even when locked is true
		 * unless withLockedAt is called.
		 */
		private boolean locked = false;
		private LocalDateTime lockedAt;
		/**
		 * The bounds are boxed and stay null unless set; unboxing an unset bound throws
		 * NullPointerException.
		 */
		private Integer minimum;
		private Integer maximum;
		/**
		 * Boolean rather than boolean, so the state stays null unless withActive is called, and
		 * getActive() can return null.
		 */
		private Boolean active;
		private String comment;


		/** Sets the parameter name. It is optional field. */
		public Builder withName(String name)
		{
			// Every setter returns this for chaining, and calling one again overwrites the earlier
			// value.
			this.name = name;
			return this;
		}


		/** Sets the user-friendly label for display. It is optional field. */
		public Builder withLabel(String label)
		{
			this.label = label;
			return this;
		}


		/** Sets the description. It is optional field. */
		public Builder withDescription(String description)
		{
			this.description = description;
			return this;
		}


		/** Sets the unit for the parameter value. It is optional field. */
		public Builder withUnit(String unit)
		{
			this.unit = unit;
			return this;
		}


		/** Sets the type information of the parameter. It is optional field. */
		public Builder withTypeInfo(TypeInfo typeInfo)
		{
			this.typeInfo = typeInfo;
			return this;
		}


		/** Sets the parent of the parameter. It is optional field. */
		public Builder withParent(Owner parent)
		{
			this.parent = parent;
			return this;
		}


		/** Marks the parameter as required. */
		public Builder withRequired(boolean required)
		{
			this.required = required;
			return this;
		}


		/** Marks the parameter as protected. */
		public Builder protected_(boolean protectedFlag)
		{
			this.protectedFlag = protectedFlag;
			return this;
		}


		/** Marks the parameter as fixed. */
		public Builder withFixed(boolean fixed)
		{
			this.fixed = fixed;
			return this;
		}


		/** Marks the parameter as visible. */
		public Builder withVisible(boolean visible)
		{
			this.visible = visible;
			return this;
		}


		/** Marks the parameter as editable. */
		public Builder withEditable(boolean editable)
		{
			this.editable = editable;
			return this;
		}


		/** Sets the value range of the parameter. It is optional field. */
		public Builder withRange(LocalizedMessage range)
		{
			this.range = range;
			return this;
		}


		/** Marks the parameter as hidden. */
		public Builder withHidden(boolean hidden)
		{
			this.hidden = hidden;
			return this;
		}


		/** Sets the creation timestamp. It is optional field. */
		public Builder withCreatedAt(LocalDateTime createdAt)
		{
			this.createdAt = createdAt;
			return this;
		}


		/** Sets the updated timestamp. It is optional field. */
		public Builder withUpdatedAt(LocalDateTime updatedAt)
		{
			this.updatedAt = updatedAt;
			return this;
		}


		/** Sets the timestamp when the parameter expires. It is optional field. */
		public Builder withExpiresAt(LocalDateTime expiresAt)
		{
			this.expiresAt = expiresAt;
			return this;
		}


		/** Adds a contextual note. It is optional field. */
		public Builder withNote(String note)
		{
			this.note = note;
			return this;
		}


		/** Marks the parameter as locked. */
		public Builder withLocked(boolean locked)
		{
			this.locked = locked;
			return this;
		}


		/** Sets the timestamp when the parameter was locked. It is optional field. */
		public Builder withLockedAt(LocalDateTime lockedAt)
		{
			this.lockedAt = lockedAt;
			return this;
		}


		/**
		 * Sets the minimum value allowed for this parameter (optional).
		 *
		 * @return builder instance
		 */
		public Builder withMinimum(Integer minimum)
		{
			this.minimum = minimum;
			return this;
		}


		/**
		 * Sets the maximum value allowed for this parameter (optional).
		 *
		 * @return builder instance
		 */
		public Builder withMaximum(Integer maximum)
		{
			this.maximum = maximum;
			return this;
		}


		/** Defines activation state */
		public Builder withActive(Boolean active)
		{
			this.active = active;
			return this;
		}


		/** Sets comment for a parameter */
		public Builder withComment(String comment)
		{
			this.comment = comment;
			return this;
		}


		/**
		 * Builds a {@link ModelParameter} instance using the configured builder parameters.
		 */
		public ModelParameter build()
		{
			// Arguments follow the field declaration order of the Lombok all-args constructor.
			// Neighbours of the same type (the strings, the booleans, the timestamps) would be
			// swapped silently if either order changed.
			return new ModelParameter(
					name,
					label,
					description, unit,
					typeInfo,
					parent,
					required, protectedFlag, fixed, visible,
					editable, range, hidden,
					createdAt, updatedAt, expiresAt, note,
					locked, lockedAt, minimum, maximum,
					active, comment);
		}
	}

}
