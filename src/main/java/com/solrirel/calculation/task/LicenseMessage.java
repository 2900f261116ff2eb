/*
 * Describes a license notice for display, with observable title and message properties, a
 * severity, expiry and blocking flags, and detail text.
 */
package com.solrirel.calculation.task;

import javafx.beans.property.SimpleStringProperty;

import com.solrirel.integrity5.DisplayNamed;

public interface LicenseMessage {
    public DisplayNamed getDisplayNamed();

    public SimpleStringProperty titleProperty();

    public SimpleStringProperty messageProperty();

    public MessageLevel getSeverity();

    public boolean isExpired();

    public boolean isBlocking();

    public String getDetail();
}
