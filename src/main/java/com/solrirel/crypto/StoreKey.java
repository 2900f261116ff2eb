package com.solrirel.crypto;

/**
 * The kinds of events sent through the {@link StatusListener}. A {@link KeyValueStore} receives an
 * event only for the keys it lists.
 */
public enum StoreKey {
	/** A project was created; the value is the new project. */
	PROJECT_ADDED,
	/** A project should get the focus in the explorer; the value is the project. */
	PROJECT_FOCUS,
	/** A file or folder was added; the value is the new resource. */
	RESOURCE_ADDED,
	/** A resource got a new name; the value is the renamed resource. */
	RESOURCE_RENAMED,
	/** A file was deleted; the value is the deleted resource. */
	FILE_DELETED,
	/** The number locale or the fraction digits of the preferences changed. */
	NUMBER_FORMAT_PREFERENCES_UPDATED,
	/** The chart options of one chart type changed; the value is the new options. */
	CHART_PREFERENCES_CHANGED;
}
