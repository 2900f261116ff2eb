package com.solrirel.resources.core;

import com.solrirel.integrity.verify.KeyStoreBase;

/**
 * The value of a {@link com.solrirel.crypto.StoreKey#RESOURCE_RENAMED} event: a resource and the
 * name it had before.
 */
public class ResourceRenamedEvent {

	private final String oldName;
	private final KeyStoreBase resource;

	public ResourceRenamedEvent(String oldName, KeyStoreBase resource) {
		this.oldName = oldName;
		this.resource = resource;
	}

	public String getOldName() {
		return oldName;
	}

	/** The renamed resource, already under its new name. */
	public KeyStoreBase getResource() {
		return resource;
	}
}
