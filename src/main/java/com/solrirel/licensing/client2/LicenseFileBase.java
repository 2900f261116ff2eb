/*
 * Represents one file on disk together with its sidecars. Each sidecar's path is the file's
 * absolute path plus a dot and one extension from SettingsFile.SIDECARS. Rename, copy and delete
 * handle the sidecars before the file itself. The key methods give the file's alias, extension,
 * path and base name. The file field changes on rename.
 */
package com.solrirel.licensing.client2;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.solrirel.integrity.verify.FileStore;
import com.solrirel.integrity.verify.SecretStore;
import com.solrirel.logging.ErrorReporter;

/**
 * A file of the workspace file store. The files stored beside it ({@link SettingsFile}: its path plus
 * an extension) belong to it: they are renamed, copied and deleted with it.
 */
public class LicenseFileBase implements SecretStore {

	/**
	 * Not final: setName points it at the new path once the move succeeds.
	 */
	private File file;

	private final FileStore parent;

	protected LicenseFileBase(File file, FileStore parent) {
		this.file = file;
		this.parent = parent;
	}

	public FileStore getParent() {
		return parent;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public void setName(String name) {
		// A null name, or the current one, does nothing.
		if (name == null || name.equals(getName())) {
			return;
		}
		File target = new File(file.getParentFile(), name);
		try {
			// Sidecars are moved first. If a later move throws, the sidecars already moved keep
			// the new name while the file keeps the old one.
			for (SettingsFile s : SettingsFile.SIDECARS) {
				File sidecar = sidecar(file, s);
				if (sidecar.exists()) {
					Files.move(sidecar.toPath(), sidecar(target, s).toPath());
				}
			}
			Files.move(file.toPath(), target.toPath());
			// The field changes only after the file itself has moved.
			file = target;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean delete() {
		// Sidecars go first; the result reports only whether the file itself was deleted.
		for (File sidecar : sidecars()) {
			FileUtils.deleteQuietly(sidecar);
		}
		return FileUtils.deleteQuietly(file);
	}

	/** The id of the file in the workspace: its project's name and its own. */
	@Override
	public String getKeyAlias() {
		// For example, file "m.csv" in folder "P" gives "P/m.csv"; without a parent it gives
		// "m.csv".
		return parent == null ? getName() : parent.getName() + "/" + getName();
	}

	/** The extension of the file, without the dot. */
	@Override
	public String getKeyStorePassword() {
		// For example, "m.csv" gives "csv"; a name without a dot gives an empty string.
		return FilenameUtils.getExtension(getName());
	}

	/** The absolute path of the file. */
	@Override
	public String getKeyPassword() {
		return file.getAbsolutePath();
	}

	/** The name without the extension, as the program shows it. */
	@Override
	public String getFallbackKey() {
		// For example, "m.csv" gives "m".
		return FilenameUtils.getBaseName(getName());
	}

	/** Writes the content of the file. */
	@Override
	public void setKeyData(byte[] buf) {
		try {
			// Creates the file, or truncates and replaces an existing one; failures are rethrown
			// unchecked.
			Files.write(file.toPath(), buf);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The content of the file as text, or <code>null</code> when it can't be read. */
	public String readText() {
		try {
			// Content that is not valid UTF-8 also raises an IOException and so gives null.
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			ErrorReporter.logError(e);
			return null;
		}
	}

	/** The files stored beside this one that exist. */
	public List<File> sidecars() {
		List<File> list = new ArrayList<>();
		for (SettingsFile s : SettingsFile.SIDECARS) {
			File sidecar = sidecar(file, s);
			if (sidecar.exists()) {
				list.add(sidecar);
			}
		}
		return list;
	}

	/**
	 * Copies the file and the files beside it into a folder under a new name. Returns the copy, or
	 * <code>null</code> when the name is taken or the copy failed.
	 */
	public File copyFile(File folder, String name) {
		File target = new File(folder, name);
		// Only the target file is checked; existing sidecar files at the target are overwritten.
		if (target.exists()) {
			return null;
		}
		try {
			// Sidecars are copied before the file; a failure leaves the sidecars already copied in
			// place.
			for (SettingsFile s : SettingsFile.SIDECARS) {
				File sidecar = sidecar(file, s);
				if (sidecar.exists()) {
					FileUtils.copyFile(sidecar, sidecar(target, s));
				}
			}
			FileUtils.copyFile(file, target);
			return target;
		} catch (IOException e) {
			ErrorReporter.logError(e);
			return null;
		}
	}

	static File sidecar(File file, SettingsFile settingsFile) {
		// The extension is appended to the whole name. For example, "m.csv" gets a sidecar named
		// "m.csv" followed by a dot and the extension, next to the file.
		return new File(file.getAbsolutePath() + "." + settingsFile.getExtension());
	}

	@Override
	public String toString() {
		return getName();
	}
}
