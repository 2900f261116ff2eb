/*
 * Package-private contract for a chart view, so only types in this package can implement it or
 * refer to it.
 */
package com.solrirel.integrity7;

interface ChartView {

    void setTitle(String title);

    boolean isVisible();

    boolean contains(com.solrirel.license.LicenseFeature feature);

    void addItem(com.solrirel.license.LicenseFeature feature);

    com.solrirel.api.server.OperationResult getRenderer();

    String translate(String message);

    void refresh();

    /**
     * This is the only method that declares a thrown exception, so callers must handle
     * ExportException when saving to a file in a given format.
     */
    void saveAs(String file, String format) throws com.solrirel.license.ExportException;

    com.solrirel.license.LicenseStatus enableGrid(boolean enabled);
}
