/*
 * Lists the kinds of diagram element that are taken over into a model.
 */
package com.solrirel.licensecheck2;

/**
 * The kinds of object in an AMOS path diagram that are taken over into a model.
 */
public enum ElementType {
	LV, MV, ERROR_TERM, TITLE, CONNECTION, CORELLATION_CONNECTION
}
