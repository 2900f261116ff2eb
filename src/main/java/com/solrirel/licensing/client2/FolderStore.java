/*
 * Represents a folder on disk as a store entry. It renames, deletes and copies the folder, and it
 * adds subfolders, copied files and streamed files, each returned through wrap as a FolderStore or
 * a LicenseFileBase. Entries are listed sorted and without dot-files or sidecars. A sidecar is a
 * name made of another existing entry's name, a dot and a sidecar extension. The directory field
 * changes on rename, so later paths follow the new name.
 */
package com.solrirel.licensing.client2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.solrirel.integrity.verify.FileStore;
import com.solrirel.integrity.verify.LicenseStore;
import com.solrirel.integrity.verify.SecretStore;
import com.solrirel.logging.ErrorReporter;

/**
 * A folder of the workspace file store (the workspace itself, a project). Its entries are the
 * files and folders in it, except hidden ones (name starting with a dot) and the files stored
 * beside another file.
 */
public class FolderStore implements FileStore, SecretStore {

	/**
	 * Not final: setName replaces it once a move succeeds.
	 */
	private File directory;

	/**
	 * The store this folder belongs to; it may be null.
	 */
	private final FileStore parent;

	protected FolderStore(File directory, FileStore parent) {
		this.directory = directory;
		this.parent = parent;
	}

	public FileStore getParent() {
		return parent;
	}

	public File getDirectory() {
		return directory;
	}

	@Override
	public File getFile() {
		return directory;
	}

	@Override
	public String getName() {
		return directory.getName();
	}

	@Override
	public void setName(String name) {
		// A null name, or the current one, does nothing.
		if (name == null || name.equals(getName())) {
			return;
		}
		File target = new File(directory.getParentFile(), name);
		try {
			// Without options, Files.move fails when the target already exists, and the error is
			// rethrown unchecked; the field changes only after the move succeeds.
			Files.move(directory.toPath(), target.toPath());
			directory = target;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean delete() {
		// Deletes the folder and everything in it; failures give false instead of an exception.
		return FileUtils.deleteQuietly(directory);
	}

	@Override
	public String getKeyAlias() {
		// The folder's name serves as the alias, the fallback key and the string form alike.
		return getName();
	}

	/** Folders have no extension. */
	@Override
	public String getKeyStorePassword() {
		return "";
	}

	@Override
	public String getKeyPassword() {
		// The absolute path, the same value a LicenseFileBase gives for a file.
		return directory.getAbsolutePath();
	}

	@Override
	public String getFallbackKey() {
		return getName();
	}

	/** A folder holds no content of its own. */
	@Override
	public void setKeyData(byte[] buf) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SecretStore createFolder(String projectId) {
		File folder = new File(directory, projectId);
		// An existing folder is reused; null only when it is missing and mkdirs fails.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return null;
		}
		return wrap(folder);
	}

	@Override
	public SecretStore addFile(String name, File file) {
		File target = new File(directory, name);
		try {
			// Copies only the named file, not its sidecars, and replaces a file already at the
			// target; failures are logged and give null.
			FileUtils.copyFile(file, target);
			return wrap(target);
		} catch (IOException e) {
			ErrorReporter.logError(e);
			return null;
		}
	}

	@Override
	public SecretStore addStream(String name, InputStream content) {
		File target = new File(directory, name);
		// The try closes the stream in every case; REPLACE_EXISTING overwrites a file of the same
		// name.
		try (content) {
			Files.copy(content, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return wrap(target);
		} catch (IOException e) {
			ErrorReporter.logError(e);
			return null;
		}
	}

	@Override
	public boolean exists(String projectId) {
		// Checks the raw name, so unlike listEntries it also finds dot-files and sidecars.
		return new File(directory, projectId).exists();
	}

	@Override
	public boolean isEmpty() {
		// A folder that holds only dot-files or sidecars counts as empty.
		return listEntries().isEmpty();
	}

	/** Whether an entry has this name, in any case (file systems often ignore case). */
	public boolean containsName(String name) {
		// For example, "Data.csv" matches an entry named "data.CSV".
		return listEntries().stream().anyMatch(f -> f.getName().equalsIgnoreCase(name));
	}

	/** The entries of the folder, sorted by name. */
	public List<File> listEntries() {
		File[] files = directory.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read; both cases give
		// an empty list.
		if (files == null) {
			return new ArrayList<>();
		}
		List<File> list = new ArrayList<>();
		Arrays.stream(files)
				.filter(f -> !f.getName().startsWith("."))
				.filter(f -> !isSidecar(f))
				.sorted(Comparator.comparing(f -> f.getName().toLowerCase()))
				.forEach(list::add);
		return list;
	}

	/**
	 * Copies the folder with all it holds into another folder under a new name. Returns the copy,
	 * or <code>null</code> when the name is taken or the copy failed.
	 */
	public File copyFolder(File targetParent, String name) {
		File target = new File(targetParent, name);
		// An existing target is never merged into or overwritten.
		if (target.exists()) {
			return null;
		}
		try {
			FileUtils.copyDirectory(directory, target);
			return target;
		} catch (IOException e) {
			ErrorReporter.logError(e);
			// A partial copy is removed so no half-copied folder is left behind.
			FileUtils.deleteQuietly(target);
			return null;
		}
	}

	/** An image that hangs off a file of this folder. */
	protected LicenseStore image(File file) {
		// The new store gets this folder as its parent.
		return new LicenseFileStore(file, this);
	}

	/** A stored link of this folder. */
	protected LicenseServerStore link(File file) {
		// The new store gets this folder as its parent.
		return new LicenseServerStore(file, this);
	}

	/** The item for a file or folder of this folder. */
	protected SecretStore wrap(File file) {
		// The choice depends on the disk at call time; a path that does not exist yet becomes a
		// LicenseFileBase.
		return file.isDirectory() ? new FolderStore(file, this) : new LicenseFileBase(file, this);
	}

	private static boolean isSidecar(File file) {
		// A name made of an existing entry's name, a dot and a sidecar extension is hidden; if
		// that owner entry is gone, the sidecar is listed like any other file.
		for (SettingsFile s : SettingsFile.SIDECARS) {
			String suffix = "." + s.getExtension();
			if (file.getName().endsWith(suffix)) {
				String owner = file.getName().substring(0, file.getName().length() - suffix.length());
				if (new File(file.getParentFile(), owner).exists()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}
}
