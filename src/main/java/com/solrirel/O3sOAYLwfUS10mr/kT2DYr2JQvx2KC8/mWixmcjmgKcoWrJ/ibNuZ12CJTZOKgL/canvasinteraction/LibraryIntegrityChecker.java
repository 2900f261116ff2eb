/*
 * Checks, on a background thread, that a native library found on configured search paths matches
 * expected content, and closes the application with a warning dialog when the library cannot be
 * found or does not match. run picks the platform check: a command's error output on macOS, one
 * expected MD5 digest on Linux, a list of digests on Windows. Expected values, property names and
 * command arguments are held encoded and pass through decodeString before use. Dialogs are shown
 * on the JavaFX thread via Platform.runLater, and the process always exits after one is shown.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import static com.solrirel.logging.ErrorReporter.reportError;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.solrirel.OperatingSystems;
import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
final class LibraryIntegrityChecker implements Runnable {

	@Override
	public void run() {
		Random random = new Random();
		int size = random.nextInt(56);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.setLength(0);
			for (int j = 0, k = random.nextInt(20) + 5; j < k; j++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			for (int j = 0, k = random.nextInt(20) + 5; j < k; j++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			map.put(key, sb.toString());
		}
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			list.add((random.nextInt(1000)));
		}
		list.sort(Comparator.reverseOrder());

		// only checked when the classes are loaded from inside a jar
		URL url = LicenseGuard.class.getResource(LicenseGuard.class.getSimpleName() + ".class");
		// A class resource inside a jar has a URL of the form jar:...!/entry, so the "!" test
		// limits the check to jar runs; a null URL is checked as well.
		if (url == null || url.toString().contains("!")) {
			// Null when no candidate directory holds the library file.
			Path path = findNativeLibrary();
			final String key = "zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=";
			if (path == null) {
				// The dialog and exit are only queued here; run itself goes on to the platform
				// check below.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(key)));
						Platform.exit();
					} catch (Throwable t) {
						reportError(t);
					} finally {
						// In finally so the process ends even if showing the dialog or
						// Platform.exit throws.
						System.exit(0);
					}
				});
			}

			// Stays false on an operating system that none of the three branches matches, which
			// leads to the warning and exit below.
			boolean result = false;
			if (OperatingSystems.isMacOs()) {
				result = checkProcessOutput(path);
			} else if (OperatingSystems.isLinux()) {
				result = checkMd5Single(path);
			} else if (OperatingSystems.isWindows()) {
				result = checkMd5List(path);
			}

			if (!result) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
						Platform.exit();
					} catch (Throwable t) {
						reportError(t);
					} finally {
						System.exit(0);
					}
				});
			}
		}

	}

	/**
	 * Hashes the whole file as an MD5 hex string and passes if it equals, ignoring case, any
	 * decoded expected digest. Any exception while opening or reading the file is reported and
	 * counted as a pass, so only a completed comparison can return false.
	 */
	private boolean checkMd5List(Path path) {
		List<String> confKeys = List.of("6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF",
				"430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF");
		try (InputStream is = Files.newInputStream(path)) {
			String md5Hex = DigestUtils.md5Hex(is);
			return confKeys.stream().map(this::decodeString).anyMatch(md5Hex::equalsIgnoreCase);
		} catch (Throwable t) {
			reportError(decodeString(""), t);
			return true;
		}
	}

	/**
	 * Same as checkMd5List but with a single expected digest.
	 */
	private boolean checkMd5Single(Path path) {
		List<String> confKeys = List.of("-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF");
		try (InputStream is = Files.newInputStream(path)) {
			String md5Hex = DigestUtils.md5Hex(is);
			return confKeys.stream().map(this::decodeString).anyMatch(md5Hex::equalsIgnoreCase);
		} catch (Throwable t) {
			reportError(decodeString(""), t);
			return true;
		}
	}

	/**
	 * Runs a command built from decoded arguments with the library's absolute path last, collects
	 * each line of its error stream in lower case, and passes only if all three decoded lines are
	 * among them. Any exception is reported and treated as a pass.
	 */
	private boolean checkProcessOutput(Path path) {
		try {
			Set<String> output = new HashSet<>();
			Process process = new ProcessBuilder(decodeString(""),
					decodeString(""), decodeString(""),
					path.toAbsolutePath().toString()).start();
			InputStreamReader is = new InputStreamReader(process.getErrorStream());
			BufferedReader reader = new BufferedReader(is);
			String curLine;
			// The error stream is read to its end before waitFor, so this thread does not wait on
			// a process that is blocked writing to a full pipe.
			while ((curLine = reader.readLine()) != null) {
				output.add(curLine.toLowerCase());
			}
			process.waitFor();
			boolean result = true;
			result &= output.contains(decodeString(""));
			result &= output.contains(decodeString(""));
			result &= output.contains(decodeString(""));
			return result;
		} catch (Throwable t) {
			reportError(decodeString(""), t);
			return true;
		}
	}

	/**
	 * Looks in each directory listed by two decoded system properties for the library file, named
	 * by System.mapLibraryName for the current platform, and returns the first existing one or
	 * null.
	 */
	private Path findNativeLibrary() {
		String libraryName = "xdLrquF7_Lqte2JcO7Yv9w==";
		List<String> possibleSearchPathProps = List.of("xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=",
				"2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk=");

		return possibleSearchPathProps.stream().map(this::decodeString).flatMap(this::splitPathProperty).collect(Collectors.toList()).stream()
				.filter(StringUtils::isNotBlank).map(path -> new File(path, System.mapLibraryName(decodeString(libraryName)))).filter(File::exists).map(File::toPath).findFirst().orElse(null);
	}

	/**
	 * Splits a path-list property on File.pathSeparatorChar; empty entries become ".", so with ':'
	 * the value "a::b:" yields a, ., b and .
	 */
	private Stream<String> splitPathProperty(String propertyName) {
		String value = System.getProperty(propertyName);
		char delimiter = File.pathSeparatorChar;
		int i = 0, j;
		ArrayList arrayList = new ArrayList();

		while (0 <= (j = value.indexOf(delimiter, i))) {
			arrayList.add(i < j ? value.substring(i, j) : ".");
			i = j + 1;
		}

		int len = value.length();
		arrayList.add(i < len ? value.substring(i, len) : ".");
		return arrayList.stream();
	}

	/**
	 * On a decoding failure the error is reported and an empty string returned, so callers never
	 * see the exception.
	 */
	private String decodeString(String s) {
		try {
			return StringDecoder.decode(s, true);
		} catch (Exception e) {
			reportError(e);
			return "";
		}
	}

	/**
	 * Runs the check on a new thread so it does not block the caller.
	 */
	public static void start23() {
		new Thread(new LibraryIntegrityChecker()).start();
	}
}
