package com.solrirel.integrity.verify;

/**
 * A file of a project that opens in one of the program's views (model editor, data view, report
 * viewer).
 */
public interface ProjectEntry {

}
