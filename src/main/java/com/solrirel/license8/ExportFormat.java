package com.solrirel.license8;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Provides choice of generated report formats.
 */
public enum ExportFormat {
    /**
     * Report in Microsoft Excel format.
     */
    EXCEL("xlsx", com.solrirel.licensing.icons.Icon.EXCEL),

    /**
     * Report in HTML format.
     */
    HTML("html", com.solrirel.licensing.icons.Icon.HTML);

    /**
     * Both values are fixed per constant at declaration and never change afterwards.
     */
    private final String fileExtension;
    private final com.solrirel.licensing.icons.Icon icon;

    private ExportFormat(String fileExtension, com.solrirel.licensing.icons.Icon icon) {
        this.fileExtension = fileExtension;
        this.icon = icon;
    }

    /**
     * Maps this format onto a corresponding licensed report type.
     *
     * @return licensed report type
     * @throws IllegalArgumentException if an unknown format was encountered
     */
    public com.solrirel.license.LicenseFeature toReportType() {
        // Every new constant needs a case here; otherwise this throws IllegalArgumentException at
        // runtime instead of failing compilation.
        switch (this) {
            case EXCEL:
                return com.solrirel.license.LicenseFeature.REXLS;
            case HTML:
                return com.solrirel.license.LicenseFeature.REHTM;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Generates a human-readable description for this export format.
     *
     * @return descriptive text
     * @throws IllegalArgumentException if an unknown format was encountered
     */
    public LocalizedMessage getDescription() {
        // Same rule as toReportType: a constant added without a case here throws.
        switch (this) {
            case EXCEL:
                return Translation.ResultNavigationView_excel;
            case HTML:
                return Translation.ResultNavigationView_html;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Requests extension name for files with this format.
     *
     * @return typical chosen file extension
     */
    public String getFileExtension() {
        // Returned without a leading dot, for example "xlsx" for EXCEL.
        return fileExtension;
    }

    /**
     * Requests icon for this format.
     *
     * @return appropriate icon
     */
    public com.solrirel.licensing.icons.Icon getIcon() {
        // Icon is shared per constant, not created per call.
        return icon;
    }
}
