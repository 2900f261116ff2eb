/*
 * Enum with two choices, delete or archive.
 */
package com.solrirel.ui.dialog;

public enum DeleteOrArchive {
    DELETE, ARCHIVE
}
