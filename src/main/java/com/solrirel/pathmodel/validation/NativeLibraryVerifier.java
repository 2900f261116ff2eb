/*
 * Checks on a background thread whether the native library the application loads matches expected
 * fingerprints, and ends the JavaFX application with a warning dialog when it does not. run finds
 * the library through findNativeLibrary, which walks the directories listed in two path-list
 * system properties using splitPathProperty. It then picks a check by operating system: an MD5
 * digest comparison on Windows and Linux, or the error output of an external process on macOS.
 * Every encoded string goes through decryptString. Each check returns true when it throws, so only
 * a check that completes and finds a mismatch leads to shutdown.
 */
package com.solrirel.pathmodel.validation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.OperatingSystems;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.license4.Messages;
import com.solrirel.common.crypto.StringDecoder;

/**
 * The class declares no fields, so this generates the no-argument constructor that start34 uses.
 */
@RequiredArgsConstructor
final class NativeLibraryVerifier implements Runnable {
	@Override
	public void run() {
		Random rand = new Random();
		int count = rand.nextInt(56);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Generate random key
			sb.setLength(0);
			int len = rand.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				char c = (char) (rand.nextInt(94) + 33);
				sb.append(c);
			}
			var key = sb.toString();
			// Generate random value
			sb.setLength(0);
			len = rand.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				char c = (char) (rand.nextInt(94) + 33);
				sb.append(c);
			}
			map.put(key, sb.toString());
		}
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			indexes.add(rand.nextInt(1000));
		}
		indexes.sort(Comparator.reverseOrder());
		// Class resources loaded from a jar have URLs with a "!" between the archive and the
		// entry, so classes run from a plain directory skip every check below, while a null URL
		// still goes through them.
		var verifierUrl = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
		// only verify when the classes are loaded from inside an archive
		if (verifierUrl == null || verifierUrl.toString().contains("!")) {
			var nativeLibrary = findNativeLibrary();
			if (nativeLibrary == null) {
				// This runs on a worker thread, so the dialog is posted to the JavaFX thread, and
				// the finally block makes sure the process exits even if the dialog or
				// Platform.exit throws.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decrypt("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
			}
			// On an operating system that is none of the three, matches stays false, so the
			// warning and exit follow.
			var matches = false;
			if (OperatingSystems.isMacOs()) {
				matches = verifyWithExternalTool(nativeLibrary);
			} else if (OperatingSystems.isLinux()) {
				matches = verifySingleMd5Hash(nativeLibrary);
			} else if (OperatingSystems.isWindows()) {
				matches = verifyMd5Hashes(nativeLibrary);
			}
			if (!matches) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decrypt("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
			}
		}
	}

	/**
	 * Hashes the whole file as hex with DigestUtils.md5Hex, decodes each stored entry, and passes
	 * if any of them equals the digest, ignoring case. If the file cannot be read, the failure is
	 * logged and the method returns true.
	 */
	private boolean verifyMd5Hashes(Path nativeLibrary) {
		List<String> hashes = List.of("6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF",
			"430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF");
		try (final InputStream inputStream = Files.newInputStream(nativeLibrary)) {
			final String currentHash = DigestUtils.md5Hex(inputStream);
			return hashes.stream().map(t -> decryptString(t)).anyMatch(t -> currentHash.equalsIgnoreCase(t));
		} catch (Throwable t) {
			ErrorReporter.log(decryptString(""), t);
		}
		return true;
	}

	/**
	 * Works like verifyMd5Hashes, but with a single accepted digest.
	 */
	private boolean verifySingleMd5Hash(Path nativeLibrary) {
		List<String> hashes = List.of("-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF");
		try (final InputStream inputStream = Files.newInputStream(nativeLibrary)) {
			final String currentHash = DigestUtils.md5Hex(inputStream);
			return hashes.stream().map(t -> decryptString(t)).anyMatch(t -> currentHash.equalsIgnoreCase(t));
		} catch (Throwable t) {
			ErrorReporter.log(decryptString(""), t);
		}
		return true;
	}

	/**
	 * Reads the process's standard error line by line into a lowercased set and waits for it to
	 * exit. It passes only if all three decoded strings are present, and the non-short-circuit &
	 * evaluates each contains call.
	 */
	private boolean verifyWithExternalTool(Path nativeLibrary) {
		try {
			var objects = new HashSet<String>();
			var objDumpProcess = new ProcessBuilder(
				decryptString(""),
				decryptString(""),
				decryptString(""),
					nativeLibrary.toAbsolutePath().toString()).start();
			final var isr = new InputStreamReader(objDumpProcess.getErrorStream());
			final var br = new BufferedReader(isr);
			String lineRead;
			while ((lineRead = br.readLine()) != null) {
				objects.add(lineRead.toLowerCase());
			}
			objDumpProcess.waitFor();
			return true
					& objects.contains(decryptString(""))
					& objects.contains(decryptString(""))
					& objects.contains(decryptString(""));
		} catch (Throwable t) {
			ErrorReporter.log(decryptString(""), t);
		}
		return true;
	}

	/**
	 * Checks the directories in property order and appends System.mapLibraryName of the decoded
	 * base name, for example lib<name>.so on Linux or <name>.dll on Windows. It returns the first
	 * file that exists, or null if there is none.
	 */
	private Path findNativeLibrary() {
		var libBaseName = "xdLrquF7_Lqte2JcO7Yv9w==";
		return List.of(
				decryptString(""),
				decryptString(""))
				.stream()
				.flatMap(this::splitPathProperty)
				.collect(Collectors.toList())
				.stream()
				.filter(StringUtils::isNotBlank)
				.map(path -> new File(path, System.mapLibraryName(decryptString(libBaseName))))
				.filter(File::exists)
				.map(File::toPath)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Empty segments become the current directory. For example, "a::b:" with ':' splits into a, .,
	 * b, . (the middle gap and the trailing separator each add ".").
	 */
	private Stream<String> splitPathProperty(String pid) {
		final var ldLibraryPath = System.getProperty(pid);
		final var pathSep = File.pathSeparatorChar;
		final var paths = new ArrayList<String>();
		int head = 0;
		int tail = 0;
		int len = ldLibraryPath.length();
		while ((tail = ldLibraryPath.indexOf(pathSep, head)) >= 0) {
			paths.add((head < tail) ? ldLibraryPath.substring(head, tail) : ".");
			head = tail + 1;
		}
		paths.add((head < len) ? ldLibraryPath.substring(head, len) : ".");
		return paths.stream();
	}

	/**
	 * If decoding fails, the error is reported and an empty string is returned, so callers never
	 * receive an exception from here.
	 */
	private String decryptString(String text) {
		try {
			return StringDecoder.decode(text, true);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	/**
	 * Runs the verification on a new thread, so the caller is not blocked by hashing or by the
	 * external process.
	 */
	public static void start34() {
		new Thread(new NativeLibraryVerifier()).start();
	}
}
