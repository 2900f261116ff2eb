/*
 * Makes a LicenseProvider whose only working operation is item creation. Every rename, folder
 * removal, path lookup and move throws IllegalArgumentException, and removal is always refused.
 */
package com.solrirel.integrity.verify;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/** Creates empty items and hands them to a callback; other operations are not supported. */
final class ItemFactory implements LicenseProvider {

	/**
	 * Receives each created item; if it is null, createItem fails after the item is built.
	 */
	private Consumer<LicenseStatus> onCreate;

	public ItemFactory(Consumer<LicenseStatus> onCreate) {
		this.onCreate = onCreate;
	}

	@Override
	public LicenseStatus createItem(boolean rootSet) {
		// The rootSet flag is ignored; the item gets an empty name, is hidden, and keeps the
		// builder defaults, so it is expanded and all object fields are null.
		ProjectItem item = new ProjectItem.Builder().name("").visible(false).build();
		// The callback gets the same instance the caller receives, before the caller sees it.
		onCreate.accept(item);
		return item;
	}

	@Override
	public void rejectName(String realName) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean canRemove(LicenseFeature suffix) {
		// Always false, which matches removeFolder, which always throws.
		return false;
	}

	@Override
	public void removeFolder(LicenseFeature itemContext) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult getStatus() {
		// Reports success for every call, since this provider holds no state that could fail.
		return new OperationResult(true, null);
	}

	@Override
	public String resolvePath(String id) {
		throw new IllegalArgumentException();
	}

	@Override
	public void flush() {
		
	}

	@Override
	public void moveItem(String itemPath, String oldId) throws LicenseException {
		throw new IllegalArgumentException();
	}
}
