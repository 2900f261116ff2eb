/*
 * Checks and derives names for files in a FileStore folder. validateFileName returns the first
 * problem as a translated message, and createDefaultName counts up a suffix until the folder has
 * no such file. isFileInUse probes a file with a write lock. An instance only wraps a name string,
 * so withoutExtension can strip it.
 */
package com.solrirel.util.base.files;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.integrity.verify.FileStore;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Rules for the names of workspace files and folders.
 */
public final class FileNames {

	/** Characters no name may hold (those the common file systems refuse). */
	public static final List<String> INVALID_CHARACTERS = List.of("/", "\\", ":", "*", "?", "\"", "<", ">", "|");

	private final String name;

	private FileNames(String name) {
		this.name = name;
	}

	/**
	 * What is wrong with a name for a new file with the given extension in a folder: blank, an
	 * invalid character, or taken; empty when nothing is.
	 */
	public static Optional<LocalizedMessage> validateFileName(FileStore folder, String name, String extension) {
		// Trimming comes before every check, so " a " is validated and looked up as "a"; null or
		// all-whitespace input stops here as blank.
		String trimmed = StringUtils.trimToNull(name);
		if (trimmed == null) {
			return Optional.of(Translation.FileValidation_must_not_be_blank);
		}
		// Characters are tried in list order, so "a:b?" reports ":" rather than "?".
		Optional<String> invalid = INVALID_CHARACTERS.stream().filter(trimmed::contains).findFirst();
		if (invalid.isPresent()) {
			return Optional.of(Translation.FileValidation_contains_invalid_character.withParameters(invalid.get()));
		}
		if (folder.exists(trimmed + "." + extension)) {
			return Optional.of(Translation.FileValidation_is_already_used.withParameters(trimmed));
		}
		return Optional.empty();
	}

	/**
	 * The name (without extension) a new file made from the given file gets in a folder: its base
	 * name, with "_1", "_2", ... added while a file of that name and extension exists there.
	 */
	public static String createDefaultName(FileStore folder, String fileName, String extension) {
		String base = FilenameUtils.getBaseName(fileName);
		String candidate = base;
		// The loop starts with the bare base name. With data.csv and data_1.csv present and
		// extension csv, it ends on data_2. The input's own extension is dropped, and only the
		// given one is checked.
		for (int i = 1; folder.exists(candidate + "." + extension); i++) {
			candidate = base + "_" + i;
		}
		return candidate;
	}

	/** Whether another program holds the file open for writing (it can't be locked). */
	public static boolean isFileInUse(File file) {
		if (!file.exists()) {
			return false;
		}
		// A null lock from tryLock means another process holds the file; a lock that is obtained
		// is released when the resources close.
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
				FileLock lock = channel.tryLock()) {
			return lock == null;
		} catch (IOException e) {
			// Any failure to open the file for writing, such as a read-only file, counts as in
			// use.
			return true;
		}
	}

	public static FileNames parse(String name) {
		return new FileNames(name);
	}

	/** The name without its last extension ("data.csv" gives "data"). */
	public FileNames withoutExtension() {
		return new FileNames(FilenameUtils.getBaseName(name));
	}

	public String asString() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
