/*
 * Holds a model definition's identity, text, owner, measure, status flags, timestamps and optional
 * extras, exposed only through Lombok-generated getters. Instances are normally assembled with the
 * nested Builder. Each of its chained setters stores one value and returns the builder, and
 * build() hands every value to the Lombok all-args constructor. The builder's fields and the
 * constructor's parameter order must stay in step with the outer class's field order.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.role.Measure;
import com.solrirel.account.role.Owner;

/**
 * Lombok generates the all-args constructor with parameters in field declaration order, so
 * reordering the fields below changes what build() passes where. With many boolean and
 * LocalDateTime fields side by side, such a swap would still compile.
 */
@AllArgsConstructor
@Getter
public final class ModelDefinition implements LicenseStatus {
	private String id;
	private String name;
	private String description;
	private String code;
	private Measure measure;
	private Owner scaleNode;
	private boolean enabled;
	private boolean locked;
	private boolean hidden;
	private boolean visible;
	private boolean valid;
	private StyledElement scaleInfo;
	private boolean active;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime deletedAt;
	private String note;
	private boolean mandatory;
	private LocalDateTime validUntil;
	/**
	 * Unlike the primitive flags above, these wrapper types stay null when the builder never sets
	 * them.
	 */
	private Integer order;
	private Integer count;
	private Boolean flag;
	private String label;

	/**
	 * The builder is mutable and each setter overwrites one field, so a later call for the same
	 * field wins.
	 */
	public static class Builder {
		private String id;
		private String name;
		private String description;
		private String code;
		private Measure measure;
		private Owner scaleNode;
		/**
		 * All primitive flags start false except visible below. Hidden and visible are set
		 * independently, so nothing stops both from being true.
		 */
		private boolean enabled = false;
		private boolean locked = false;
		private boolean hidden = false;
		// built definitions are visible unless stated otherwise
		private boolean visible = true;
		private boolean valid = false;
		private StyledElement scaleInfo;
		private boolean active = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime deletedAt;
		private String note;
		private boolean mandatory = false;
		private LocalDateTime validUntil;
		private Integer order;
		private Integer count;
		private Boolean flag;
		private String label;

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder code(String code) {
			this.code = code;
			return this;
		}

		public Builder measure(Measure measure) {
			this.measure = measure;
			return this;
		}

		public Builder scaleNode(Owner scaleNode) {
			this.scaleNode = scaleNode;
			return this;
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder locked(boolean locked) {
			this.locked = locked;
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

		public Builder valid(boolean valid) {
			this.valid = valid;
			return this;
		}

		public Builder scaleInfo(StyledElement scaleInfo) {
			this.scaleInfo = scaleInfo;
			return this;
		}

		public Builder active(boolean active) {
			this.active = active;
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

		public Builder deletedAt(LocalDateTime deletedAt) {
			this.deletedAt = deletedAt;
			return this;
		}

		public Builder note(String note) {
			this.note = note;
			return this;
		}

		public Builder mandatory(boolean mandatory) {
			this.mandatory = mandatory;
			return this;
		}

		public Builder validUntil(LocalDateTime validUntil) {
			this.validUntil = validUntil;
			return this;
		}

		public Builder order(Integer order) {
			this.order = order;
			return this;
		}

		public Builder count(Integer count) {
			this.count = count;
			return this;
		}

		public Builder flag(Boolean flag) {
			this.flag = flag;
			return this;
		}

		public Builder label(String label) {
			this.label = label;
			return this;
		}

		/**
		 * Arguments are listed in the outer class's field order to match the generated
		 * constructor. Each call creates a new instance from the builder's current values, so one
		 * builder can produce several definitions.
		 */
		public ModelDefinition build() {
			return new ModelDefinition(id, name, description, code, measure, scaleNode, enabled, locked, hidden,
					visible, valid, scaleInfo, active, createdAt, updatedAt, deletedAt, note, mandatory, validUntil,
					order, count, flag, label);
		}
	}

}
