/*
 * Carries a rename notification: the renamed item, which already has its new name, and its
 * previous name, both fixed when the event is made.
 */
package com.solrirel.resources.core;

import com.solrirel.integrity.verify.KeyStoreBase;

/**
 * Sent with {@link com.solrirel.crypto.StoreKey#RESOURCE_RENAMED}: the item with its new name, and
 * the name it had.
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

	public KeyStoreBase getResource() {
		return resource;
	}
}
