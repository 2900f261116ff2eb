package com.solrirel.integrity.verify;

/** A project document that can be opened in workspace
 */
public interface ProjectSession extends Attachment, ProjectEntry {

}
