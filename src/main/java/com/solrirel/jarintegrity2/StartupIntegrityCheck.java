/*
 * Runs once on a background thread at startup to check a native library shipped with the
 * application. When the classes are loaded from a jar, it looks for the library file in the
 * directories listed in two system properties. It then either compares the file's MD5 digest with
 * known values or checks the lines an external command prints, depending on the operating system.
 * If the library is missing or fails the check, a warning dialog is shown on the JavaFX thread and
 * the process exits. Any error inside a check is logged and counted as a pass, so only a definite
 * mismatch stops the program.
 */
package com.solrirel.jarintegrity2;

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

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.OperatingSystems;
import com.solrirel.common.base.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorLog;
import com.solrirel.licensing2.Dialogs;

@RequiredArgsConstructor
final class StartupIntegrityCheck implements Runnable {

	@Override
	public void run() {

		// Fills a map with 0 to 55 pairs of random printable ASCII strings (codes 33 to 126), each
		// 5 to 24 characters long, then fills a list with as many random ints below 1000 and sorts
		// it in descending order.
		final Random rand = new Random();
		final int size = rand.nextInt(56);
		final Map<String, String> map = new HashMap<>();
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < size; i++) {
			sb.setLength(0);
			final int keySize = rand.nextInt(20) + 5;
			for (int n = 0; n < keySize; n++) {
				sb.append((char) (rand.nextInt(94) + 33));
			}
			final String key = sb.toString();

			sb.setLength(0);
			final int valueSize = rand.nextInt(20) + 5;
			for (int n = 0; n < valueSize; n++) {
				sb.append((char) (rand.nextInt(94) + 33));
			}

			map.put(key, sb.toString());
		}

		final List<Integer> listA = new ArrayList<>();

		for (int i = 0; i < size; i++) {
			listA.add(rand.nextInt(1000));
		}
		listA.sort(Comparator.reverseOrder());

		// A resource URL inside a jar has the form jar:...!/entry, so a URL without "!" means the
		// class came from a plain directory and the whole check is skipped; a null URL does not
		// skip it.
		URL url = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
		if (url != null && url.toString().contains("!") == false) {
			return;
		}

		final Path nativeLibraryPath = findNativeLibrary();
		if (nativeLibraryPath == null) {
			// The dialog must run on the JavaFX application thread, and System.exit in finally
			// ends the process even if showing the dialog or Platform.exit throws.
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorLog.logException(t);
				} finally {
					System.exit(0);
				}
			});
		}

		boolean knownFingerprint = false;

		// Exactly one check runs per platform; on any other operating system knownFingerprint
		// stays false and the exit dialog below is shown.
		if (OperatingSystems.isMacOs()) {
			knownFingerprint = verifyByProcessOutput(nativeLibraryPath);
		} else if (OperatingSystems.isLinux()) {
			knownFingerprint = verifyMd5Digest(nativeLibraryPath);
		} else if (OperatingSystems.isWindows()) {
			knownFingerprint = verifyMd5Digests(nativeLibraryPath);
		}

		if (knownFingerprint == false) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorLog.logException(t);
				} finally {
					System.exit(0);
				}
			});
		}

	}

	private boolean verifyMd5Digests(Path nativeLibraryPath) {
		final List<String> knownDigests = List.of(//
				"6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF", // win
				"430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF" // win
		);

		try {
			try (InputStream in = Files.newInputStream(nativeLibraryPath)) {
				// md5Hex reads the whole stream and yields lowercase hex, and each stored value is
				// decoded before a case-insensitive comparison, so a match with any one of them
				// passes.
				String digest = DigestUtils.md5Hex(in);
				return knownDigests.stream()//
						.map(s -> decodeString(s)) //
						.anyMatch(d -> digest.equalsIgnoreCase(d));
			}
		} catch (Throwable t) {
			ErrorLog.logError(decodeString(""), t);
		}

		return true; // an error while checking does not count as a mismatch
	}

	private boolean verifyMd5Digest(Path nativeLibraryPath) {
		final List<String> knownDigests = List.of(//
				"-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF" // Linux
		);

		try {
			try (InputStream in = Files.newInputStream(nativeLibraryPath)) {
				String digest = DigestUtils.md5Hex(in);
				return knownDigests.stream()//
						.map(s -> decodeString(s)) //
						.anyMatch(d -> digest.equalsIgnoreCase(d));
			}
		} catch (Throwable t) {
			ErrorLog.logError(decodeString(""), t);
		}
		return true; // an error while checking does not count as a mismatch
	}

	private boolean verifyByProcessOutput(Path nativeLibraryPath) {
		try {

			final Set<String> lines = new HashSet<>();

			// Starts an external command with three decoded arguments followed by the library's
			// absolute path.
			Process p = new ProcessBuilder( //
					decodeString(""), //
					decodeString(""), //
					decodeString(""), //
					nativeLibraryPath.toAbsolutePath().toString() //
			).start();

			// Only the standard error stream is read, and lines are lowercased and collected in a
			// set, so their order, case and repetition do not matter.
			final InputStreamReader in = new InputStreamReader(p.getErrorStream());
			final BufferedReader reader = new BufferedReader(in);
			String line = null;
			while ((line = reader.readLine()) != null) {
				lines.add(line.toLowerCase());
			}
			p.waitFor();

			// All three expected lines must be present, because each &= clears the result when one
			// is missing.
			boolean knownFingerprint = true;
			knownFingerprint &= lines.contains(decodeString(""));
			knownFingerprint &= lines.contains(decodeString(""));
			knownFingerprint &= lines
					.contains(decodeString(""));

			return knownFingerprint;

		} catch (Throwable t) {
			ErrorLog.logError(decodeString(""), t);
		}
		return true; // an error while checking does not count as a mismatch
	}

	private Path findNativeLibrary() {
		final String libNameObfuscated = "xdLrquF7_Lqte2JcO7Yv9w==";
		final List<String> paths = List.of( //
				"xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=", //
				"2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk=" //
		);

		// Each decoded property name is expanded to its directory entries and blank entries are
		// dropped. The platform file name from System.mapLibraryName (for "foo": libfoo.so on
		// Linux, foo.dll on Windows) is looked for in each directory, and the first existing file
		// wins; if none exists the result is null.
		return paths.stream()//
				.map(this::decodeString)//
				.flatMap(this::splitPathProperty)//
				.collect(Collectors.toList()).stream()//
				.filter(StringUtils::isNotBlank) //
				.map(p -> new File(p, System.mapLibraryName(decodeString(libNameObfuscated))))//
				.filter(File::exists)//
				.map(File::toPath)//
				.findFirst()//
				.orElse(null);
	}

	/**
	 * Splits the value of the given system property at the path separator; empty
	 * entries become ".".
	 */
	private Stream<String> splitPathProperty(final String property) {
		// With ':' as separator, "a::b:" yields a, ., b, . because the separator at index 2
		// directly follows the one at 1 and the trailing separator leaves pathStartIndex equal to
		// the length.
		String path = System.getProperty(property);
		char pathSeparatorChar = File.pathSeparatorChar;
		List<String> parts = new ArrayList<>();
		int pathStartIndex = 0;
		for (int nextSeparatorIndex;
		// Keep scanning while another separator follows
		(nextSeparatorIndex = path.indexOf(pathSeparatorChar, pathStartIndex)) >= 0;) {
			// If pathStartIndex and nextSeparatorIndex are the same, the current
			// element is empty and is replaced by ".".
			parts.add(pathStartIndex < nextSeparatorIndex ? path.substring(pathStartIndex, nextSeparatorIndex)
					: ".");
			pathStartIndex = nextSeparatorIndex + 1;
		}
		// Add the final element.
		int pathLength = path.length();
		parts.add(pathStartIndex < pathLength ? path.substring(pathStartIndex, pathLength) : ".");
		return parts.stream();
	}

	private String decodeString(String obfuscated) {
		try {
			// Any failure is logged and turned into an empty string instead of propagating to the
			// caller.
			return StringDecoder.decode(obfuscated, true);
		} catch (Exception e) {
			ErrorLog.logException(e);
			return "";
		}
	}

	public static void start59() {
		// Returns at once while the check runs on its own thread, which is why the dialogs are
		// handed to Platform.runLater.
		Thread writeStub = new Thread(new StartupIntegrityCheck());
		writeStub.start();
	}
}
