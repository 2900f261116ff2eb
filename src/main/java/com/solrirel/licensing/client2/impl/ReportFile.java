/*
 * Marks files with the report extension as sessions; all behaviour comes from ProjectFile.
 */
package com.solrirel.licensing.client2.impl;

import java.io.File;

import com.solrirel.integrity.verify.ProjectSession;

/**
 * A saved report of a project.
 */
public class ReportFile extends ProjectFile implements ProjectSession {

	ReportFile(File file, DataWorkspace project) {
		super(file, project);
	}
}
