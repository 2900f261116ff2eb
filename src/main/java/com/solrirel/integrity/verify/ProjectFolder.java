package com.solrirel.integrity.verify;

/** 
 * Folder in the project.
 */
public interface ProjectFolder extends SecretStore {

}
