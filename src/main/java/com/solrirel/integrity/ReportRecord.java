/*
 * Data holder for report settings, exposed through LicenseStatus. It pairs report text, flags and
 * timestamps with the same four chart values that ChartSizeDialog settings carry: width, height,
 * saveToFile and backgroundColor. Lombok generates a getter for each field and one constructor
 * taking every field. A hand-written nested builder collects values through chained setters and
 * passes them to that constructor in build. Instances have no setters, so their values change only
 * by building a new record.
 */
package com.solrirel.integrity;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.model.Role;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok orders the generated constructor's parameters by field declaration order. Reordering,
 * adding or removing a field therefore changes the signature that build must match.
 */
@Getter
@AllArgsConstructor
public final class ReportRecord implements LicenseStatus {
	private String title;
	private String subtitle;
	private String description;
	private String footer;
	private Role theme;
	private Owner layout;
	private boolean enabled;
	private boolean visible;
	private boolean locked;
	private boolean printable;
	private boolean editable;
	private LocalizedMessage exportAction;
	private boolean bordered;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
	private LocalDateTime printedAt;
	private String notes;
	private boolean pageBreak;
	private LocalDateTime expiresAt;

	/**
	 * These four are boxed, so null can stand for "not set", unlike the primitive flags above,
	 * which are always true or false.
	 */
	private Integer width;
	private Integer height;
	private Boolean saveToFile;
	private String backgroundColor;

	/**
	 * Builder for {@link ReportRecord}; a record is printable unless set otherwise.
	 */
	public static class ReportRecordBuilder {
		private String title;
		private String subtitle;
		private String description;
		private String footer;
		private Role theme;
		private Owner layout;
		/**
		 * Unset builder flags default to false, except printable, which defaults to true.
		 */
		private boolean enabled = false;
		private boolean visible = false;
		private boolean locked = false;
		private boolean printable = true;
		private boolean editable = false;
		private LocalizedMessage exportAction;
		private boolean bordered = false;
		private LocalDateTime createdAt;
		private LocalDateTime updatedAt;
		private LocalDateTime printedAt;
		private String notes;
		private boolean pageBreak = false;
		private LocalDateTime expiresAt;

		private Integer width;
		private Integer height;
		private Boolean saveToFile;
		private String backgroundColor;

		/**
		 * Each setter only stores its argument and returns this for chaining. None validates, so
		 * nulls, empty strings and any integer, including zero or negatives for width and height,
		 * are accepted.
		 */
		public ReportRecordBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public ReportRecordBuilder setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public ReportRecordBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public ReportRecordBuilder setFooter(String footer) {
			this.footer = footer;
			return this;
		}

		public ReportRecordBuilder setTheme(Role theme) {
			this.theme = theme;
			return this;
		}

		public ReportRecordBuilder setLayout(Owner layout) {
			this.layout = layout;
			return this;
		}

		public ReportRecordBuilder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public ReportRecordBuilder setVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		public ReportRecordBuilder setLocked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public ReportRecordBuilder setPrintable(boolean printable) {
			this.printable = printable;
			return this;
		}

		public ReportRecordBuilder setEditable(boolean editable) {
			this.editable = editable;
			return this;
		}

		public ReportRecordBuilder setExportAction(LocalizedMessage exportAction) {
			this.exportAction = exportAction;
			return this;
		}

		public ReportRecordBuilder setBordered(boolean bordered) {
			this.bordered = bordered;
			return this;
		}

		public ReportRecordBuilder setCreatedAt(LocalDateTime createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public ReportRecordBuilder setUpdatedAt(LocalDateTime updatedAt) {
			this.updatedAt = updatedAt;
			return this;
		}

		public ReportRecordBuilder setPrintedAt(LocalDateTime printedAt) {
			this.printedAt = printedAt;
			return this;
		}

		public ReportRecordBuilder setNotes(String notes) {
			this.notes = notes;
			return this;
		}

		public ReportRecordBuilder setPageBreak(boolean pageBreak) {
			this.pageBreak = pageBreak;
			return this;
		}

		public ReportRecordBuilder setExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		/**
		 * A null width, height or saveToFile passes through unchanged, so readers of the record
		 * must handle null.
		 */
		public ReportRecordBuilder setWidth(Integer width) {
			this.width = width;
			return this;
		}

		public ReportRecordBuilder setHeight(Integer height) {
			this.height = height;
			return this;
		}

		public ReportRecordBuilder setSaveToFile(Boolean saveToFile) {
			this.saveToFile = saveToFile;
			return this;
		}

		public ReportRecordBuilder setBackgroundColor(String backgroundColor) {
			this.backgroundColor = backgroundColor;
			return this;
		}

		/**
		 * Arguments are listed in field declaration order, because the generated constructor takes
		 * parameters in that order. Two adjacent fields of the same type, such as title and
		 * subtitle, would compile if swapped here but would land in the wrong getters. Each call
		 * builds a new record from the builder's current values, so one builder can produce
		 * several records.
		 */
		public ReportRecord build() {
			return new ReportRecord(title, subtitle, description, footer,
					theme, layout, enabled, visible, locked,
					printable, editable, exportAction, bordered, createdAt,
					updatedAt, printedAt, notes, pageBreak, expiresAt,
					width, height, saveToFile, backgroundColor);
		}
	}
}
