package com.solrirel.license8;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;

import lombok.Generated;

public final class ExportSettingsImpl implements LicenseStatus {

	@Generated
	public ExportSettingsImpl(String name, String title, String header,
							  String footer, com.solrirel.license.layout.PageLayout layout,
							  com.solrirel.account.role.Owner template, boolean showHeader, boolean showFooter,
							  boolean showTitle, boolean showRowNumbers, boolean autoFit, com.solrirel.licensing9.LocalizedMessage parent, boolean compact,
							  LocalDateTime startTime, LocalDateTime endTime, LocalDateTime createdAt, String note, boolean locked, LocalDateTime expiresAt, Integer pageWidth, Integer pageHeight, Boolean enabled, String footnote) {
		this.name = name;
		this.title = title;
		this.header = header;
		this.footer = footer;
		this.layout = layout;
		this.template = template;
		this.showHeader = showHeader;
		this.showFooter = showFooter;
		this.showTitle = showTitle;
		this.showRowNumbers = showRowNumbers;
		this.autoFit = autoFit;
		this.parent = parent;
		this.compact = compact;
		this.startTime = startTime;
		this.endTime = endTime;
		this.createdAt = createdAt;
		this.note = note;
		this.locked = locked;
		this.expiresAt = expiresAt;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.enabled = enabled;
		this.footnote = footnote;
	}

	private String name;

	private String title;

	private String header;

	private String footer;

	private com.solrirel.license.layout.PageLayout layout;

	private com.solrirel.account.role.Owner template;

	private boolean showHeader;

	private boolean showFooter;

	private boolean showTitle;

	private boolean showRowNumbers;

	private boolean autoFit;

	private com.solrirel.licensing9.LocalizedMessage parent;

	private boolean compact;

	private LocalDateTime startTime;

	private LocalDateTime endTime;

	private LocalDateTime createdAt;

	private String note;

	private boolean locked;

	private LocalDateTime expiresAt;

	private Integer pageWidth;

	private Integer pageHeight;

	private Boolean enabled;

	private String footnote;

	@Override
	@Generated
	public String getProductId() {
		return this.name;
	}

	@Override
	@Generated
	public String getProductVersion() {
		return this.title;
	}

	@Override
	@Generated
	public String getHeader() {
		return this.header;
	}

	@Override
	@Generated
	public String getFooter() {
		return this.footer;
	}

	@Override
	@Generated
	public com.solrirel.license.layout.PageLayout getLayout() {
		return this.layout;
	}

	@Override
	@Generated
	public com.solrirel.account.role.Owner getTemplate() {
		return this.template;
	}

	@Override
	@Generated
	public boolean isValid() {
		return this.showHeader;
	}

	@Override
	@Generated
	public boolean isShowFooter() {
		return this.showFooter;
	}

	@Override
	@Generated
	public boolean isShowTitle() {
		return this.showTitle;
	}

	@Override
	@Generated
	public boolean isShowRowNumbers() {
		return this.showRowNumbers;
	}

	@Override
	@Generated
	public boolean isAutoFit() {
		return this.autoFit;
	}

	@Override
	@Generated
	public com.solrirel.licensing9.LocalizedMessage getParent() {
		return this.parent;
	}

	@Override
	@Generated
	public boolean isCompact() {
		return this.compact;
	}

	@Override
	@Generated
	public LocalDateTime getStartTime() {
		return this.startTime;
	}

	@Override
	@Generated
	public LocalDateTime getEndTime() {
		return this.endTime;
	}

	@Override
	@Generated
	public LocalDateTime getCreatedAt() {
		return this.createdAt;
	}

	@Override
	@Generated
	public String getNote() {
		return this.note;
	}

	@Override
	@Generated
	public boolean isLocked() {
		return this.locked;
	}

	@Override
	@Generated
	public LocalDateTime getExpiresAt() {
		return this.expiresAt;
	}

	@Override
	@Generated
	public Integer getPageWidth() {
		return this.pageWidth;
	}

	@Override
	@Generated
	public Integer getPageHeight() {
		return this.pageHeight;
	}

	@Override
	@Generated
	public Boolean getEnabled() {
		return this.enabled;
	}

	@Generated
	public String getFootnote() {
		return this.footnote;
	}

	public static class ExportSettingsBuilder {
		private String name;
		private String title;
		private String header;
		private String footer;
		private com.solrirel.license.layout.PageLayout layout;
		private com.solrirel.account.role.Owner template;
		private boolean showHeader = false;
		private boolean showFooter = false;
		private boolean showTitle = false;
		private boolean showRowNumbers = true;
		private boolean autoFit = false;
		private com.solrirel.licensing9.LocalizedMessage parent;
		private boolean compact = false;
		private LocalDateTime startTime;
		private LocalDateTime endTime;
		private LocalDateTime createdAt;
		private String note;
		private boolean locked = false;
		private LocalDateTime expiresAt;
		private Integer pageWidth;
		private Integer pageHeight;
		private Boolean enabled;
		private String footnote;

		public ExportSettingsBuilder name(String name) {
			this.name = name;
			return this;
		}

		public ExportSettingsBuilder title(String title) {
			this.title = title;
			return this;
		}

		public ExportSettingsBuilder header(String header) {
			this.header = header;
			return this;
		}

		public ExportSettingsBuilder footer(String footer) {
			this.footer = footer;
			return this;
		}

		public ExportSettingsBuilder layout(com.solrirel.license.layout.PageLayout layout) {
			this.layout = layout;
			return this;
		}

		public ExportSettingsBuilder template(com.solrirel.account.role.Owner template) {
			this.template = template;
			return this;
		}

		public ExportSettingsBuilder showHeader(boolean showHeader) {
			this.showHeader = showHeader;
			return this;
		}

		public ExportSettingsBuilder showFooter(boolean showFooter) {
			this.showFooter = showFooter;
			return this;
		}

		public ExportSettingsBuilder showTitle(boolean showTitle) {
			this.showTitle = showTitle;
			return this;
		}

		public ExportSettingsBuilder showRowNumbers(boolean showRowNumbers) {
			this.showRowNumbers = showRowNumbers;
			return this;
		}

		public ExportSettingsBuilder autoFit(boolean autoFit) {
			this.autoFit = autoFit;
			return this;
		}

		public ExportSettingsBuilder parent(com.solrirel.licensing9.LocalizedMessage parent) {
			this.parent = parent;
			return this;
		}

		public ExportSettingsBuilder compact(boolean compact) {
			this.compact = compact;
			return this;
		}

		public ExportSettingsBuilder startTime(LocalDateTime startTime) {
			this.startTime = startTime;
			return this;
		}

		public ExportSettingsBuilder endTime(LocalDateTime endTime) {
			this.endTime = endTime;
			return this;
		}

		public ExportSettingsBuilder createdAt(LocalDateTime createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public ExportSettingsBuilder note(String note) {
			this.note = note;
			return this;
		}

		public ExportSettingsBuilder locked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public ExportSettingsBuilder expiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public ExportSettingsBuilder pageWidth(Integer pageWidth) {
			this.pageWidth = pageWidth;
			return this;
		}

		public ExportSettingsBuilder pageHeight(Integer pageHeight) {
			this.pageHeight = pageHeight;
			return this;
		}

		public ExportSettingsBuilder enabled(Boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public ExportSettingsBuilder footnote(String footnote) {
			this.footnote = footnote;
			return this;
		}

		public ExportSettingsImpl build() {
			return new ExportSettingsImpl(name, title, header, footer,
					layout, template, showHeader, showFooter, showTitle,
					showRowNumbers, autoFit, parent, compact, startTime,
					endTime, createdAt, note, locked, expiresAt,
					pageWidth, pageHeight, enabled, footnote);
		}
	}
}
