/*
 * Stateless static helpers that pick a free default file name in a Workspace and probe whether a
 * file is locked elsewhere.
 */
package com.solrirel.util.core.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.commons.io.FilenameUtils;

import com.solrirel.integrity.verify.Workspace;

/**
 * Helpers for naming and writing files in a project.
 */
public final class Chart {

	private Chart() {
	}

	/**
	 * The base name of the given file name, followed by " (2)", " (3)" ... when the project
	 * already holds a file of that name with the given extension.
	 */
	public static String createDefaultName(Workspace workspace, String fileName, String extension) {
		String base = FilenameUtils.getBaseName(fileName);
		String name = base;
		// A null workspace skips the check. If report.csv is taken, the first try gives "report
		// (2)", and a " (1)" suffix is never made.
		for (int i = 2; workspace != null && workspace.exists(name + "." + extension); i++) {
			name = base + " (" + i + ")";
		}
		return name;
	}

	/**
	 * True when another program holds the file so that it cannot be written now.
	 */
	public static boolean isFileInUse(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		// Mode "rw" would create a missing file, which the exists check above rules out. A lock
		// that is obtained is released at once, so the probe leaves nothing held.
		try (RandomAccessFile access = new RandomAccessFile(file, "rw"); FileChannel channel = access.getChannel()) {
			FileLock lock = channel.tryLock();
			if (lock == null) {
				return true;
			}
			lock.release();
			return false;
		} catch (OverlappingFileLockException | IOException e) {
			return true;
		}
	}
}
