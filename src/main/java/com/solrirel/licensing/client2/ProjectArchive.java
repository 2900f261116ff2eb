/*
 * Copies a folder tree into a zip file and back out. pack walks the folder, keeps only regular
 * files, sorts them and stores each under its path relative to the folder, so the archive has no
 * top folder of its own. unpack collects the file entries and asks commonTopFolder for a prefix
 * that all of them share. It then strips that prefix and writes each file below the target folder,
 * refusing any entry that would resolve outside it.
 */
package com.solrirel.licensing.client2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The project archive (*.zip, also read as *.splsp): the files of a project folder, with paths
 * relative to it. Archived projects in the workspace's archive folder are stored the same way.
 */
public final class ProjectArchive {

	private ProjectArchive() {
	}

	/** Writes all files under the folder into a zip file. */
	public static void pack(File folder, File zipFile) throws IOException {
		Path root = folder.toPath();
		List<Path> files;
		// Closing the walk stream releases its directory handles. Folders are filtered out, so
		// empty folders never reach the archive.
		try (Stream<Path> walk = Files.walk(root)) {
			// Sorting gives the same entry order on every run.
			files = walk.filter(Files::isRegularFile).sorted().toList();
		}
		try (OutputStream out = Files.newOutputStream(zipFile.toPath());
				ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Path file : files) {
				// Zip entry names use '/', so on Windows "sub\a.csv" is stored as "sub/a.csv".
				zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}

	/**
	 * Writes the files of a zip file into a folder (made when missing). When every entry lies in
	 * one top folder (a zipped project folder), that folder is left out of the paths.
	 */
	public static void unpack(File zipFile, File folder) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			List<ZipEntry> entries = new ArrayList<>();
			// Directory entries are skipped, because folders are recreated from the file paths
			// before each copy.
			zip.stream().filter(e -> !e.isDirectory()).forEach(entries::add);
			String prefix = commonTopFolder(entries);
			// The root is made absolute and normalized so that the startsWith check compares like
			// with like.
			Path root = folder.toPath().toAbsolutePath().normalize();
			Files.createDirectories(root);
			for (ZipEntry entry : entries) {
				Path target = root.resolve(entry.getName().substring(prefix.length())).normalize();
				// An entry such as "../x.csv" normalizes to a path outside root and aborts the
				// unpack; files already written stay on disk.
				if (!target.startsWith(root)) {
					throw new IOException("Entry outside of the target folder: " + entry.getName());
				}
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					// Without a copy option, an existing target makes Files.copy throw
					// FileAlreadyExistsException.
					Files.copy(in, target);
				}
			}
		}
	}

	/**
	 * Entries "P/a.csv" and "P/x/b.png" give "P/". Entries "P/a.csv" and "Q/b.csv", or any entry
	 * without a slash, give "". The returned prefix keeps its trailing slash so that substring
	 * removes it whole.
	 */
	private static String commonTopFolder(List<ZipEntry> entries) {
		String prefix = null;
		for (ZipEntry entry : entries) {
			int slash = entry.getName().indexOf('/');
			if (slash < 0) {
				return "";
			}
			String top = entry.getName().substring(0, slash + 1);
			if (prefix == null) {
				prefix = top;
			} else if (!prefix.equals(top)) {
				return "";
			}
		}
		// With no entries prefix is still null, and "" is returned so that nothing is stripped.
		return prefix == null ? "" : prefix;
	}
}
