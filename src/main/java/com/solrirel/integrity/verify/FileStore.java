/*
 * Declares a store that makes folders by project ID and adds named files or streams, each
 * returning a SecretStore, plus project-existence and emptiness checks.
 */
package com.solrirel.integrity.verify;

import java.io.File;
import java.io.InputStream;

public interface FileStore extends KeyStoreBase {
	
	SecretStore createFolder(String projectId);
	
	SecretStore addFile(String name, File file);
	
	SecretStore addStream(String name, InputStream content);

	boolean exists(String projectId);

	boolean isEmpty();

}
