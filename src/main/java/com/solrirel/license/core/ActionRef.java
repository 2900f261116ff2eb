/*
 * Immutable pair whose getters, equals and hashCode Lombok's @Value generates, so two refs to the
 * same section compare equal.
 */
package com.solrirel.license.core;

import lombok.Value;

/** A section of a report: its type and its place among the sections of that type. */
@Value
public class ActionRef {
	ReportType type;
	int groupIndex;
}
