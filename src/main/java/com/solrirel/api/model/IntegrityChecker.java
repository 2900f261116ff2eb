/*
 * Checks at startup that the bundled native library is present and matches what is expected for
 * the running operating system, and ends the application if it does not. start41 runs the check on
 * a new thread. run skips the check unless JarSignatureVerifier's class file is loaded from a jar.
 * Otherwise findNativeLibrary locates the library file in the directories listed by system path
 * properties, and one verifier per operating system judges it. Every literal string goes through
 * decodeString before use, and each failure queues a warning dialog on the JavaFX thread that
 * exits the platform and then the JVM.
 */
package com.solrirel.api.model;

import java.io.BufferedReader;
import java.io.File;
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
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.OperatingSystems;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RequiredArgsConstructor
final class IntegrityChecker implements Runnable {

    /**
     * Checks the native library and exits the application if it is missing
     * or does not pass the check for the current operating system.
     */
    @Override
    public void run() {
        // fill a map with random printable strings
        final var random = new Random();
        final var length = random.nextInt(56);
        final Map<String, String> map = new HashMap<>();
        final var builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.setLength(0);
            // randomize length (k)
            final var k = random.nextInt(20) + 5;

            for (int j = 0; j < k; j++) {
                // ASCII range for printable characters
                var ints = random.nextInt(94) + 33;
                builder.append((char) ints);
            }

            final var key = builder.toString();

            builder.setLength(0);

            // randomize length (v)
            var v = random.nextInt(20) + 5;
            for (int o = 0; o < v; o++) {
                var vs = random.nextInt(94) + 33;
                builder.append((char) vs);
            }

            map.put(key, builder.toString());

        }

        final var randomSortables = new ArrayList<Integer>();
        for (int i = 0; i < length; i++) {
            randomSortables.add(random.nextInt(1000));
        }

        randomSortables.sort(Comparator.reverseOrder());


        // Resource URLs for classes inside a jar contain "!" between the jar path and the entry,
        // so a URL without it means the class was loaded from a directory and the check is
        // skipped. A null URL does not skip the check.
        var classURL = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (classURL != null && !classURL.toString().contains("!")) {
            // not loaded from a jar
            return;
        }


        // A null result means no candidate directory held the library file.
        final var jniLibrary = findNativeLibrary();
        // jni dependency missing -> abort
        if (null == jniLibrary) {
            // The dialog and exits are queued with Platform.runLater because dialogs must run on
            // the JavaFX thread. run does not return here, so the operating-system checks below
            // still execute. System.exit in finally ends the JVM even when the dialog or
            // Platform.exit throws.
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
                    Platform.exit();
                } catch (Throwable e1) {
                    ErrorReporter.log(e1);
                } finally {
                    System.exit(0);
                }
            });
        }

        // The flag starts false, so on an operating system that matches none of the three branches
        // the check fails and the exit dialog is queued.
        var signatureCheck = false;
        if (OperatingSystems.isMacOs()) {
            signatureCheck = checkDependencies(jniLibrary);
        } else if (OperatingSystems.isLinux()) {
            signatureCheck = verifyMd5Single(jniLibrary);
        } else if (OperatingSystems.isWindows()) {
            signatureCheck = verifyMd5(jniLibrary);
        }
        if (!signatureCheck) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
                    Platform.exit();
                } catch (Throwable e1) {
                    ErrorReporter.log(e1);
                } finally {
                    System.exit(0);
                }
            });
        }        
    }

    /**
     * Compares the MD5 of the library with the known hashes.
     * Returns true if the file cannot be read.
     */
    private boolean verifyMd5(Path jniLibrary) {
        final var md5 = List.of(
            "6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF",
            "430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF");
        // The library is streamed through DigestUtils.md5Hex, and its lowercase hex digest is
        // compared case-insensitively against each decoded entry. Any single match passes.
        try (final var inputStream = Files.newInputStream(jniLibrary)) {
            final var fileMd5 = DigestUtils.md5Hex(inputStream);
            return md5.stream().map(this::decodeString).anyMatch(fileMd5::equalsIgnoreCase);
        } catch (Throwable e) {
            ErrorReporter.log(decodeString(""), e);
        }

        // Reached only after opening or hashing throws, so a library that cannot be read is
        // treated as passing.
        return true;
    }

    /**
     * Compares the MD5 of the library with the known hash.
     * Returns true if the file cannot be read.
     */
    private boolean verifyMd5Single(Path jniLibrary) {
        // Follows the same flow as verifyMd5 with a single candidate hash, and a read failure
        // likewise yields true.
        final var md5 = List.of(
            "-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF");
        try (final var inputStream = Files.newInputStream(jniLibrary)) {
            final var fileMd5 = DigestUtils.md5Hex(inputStream);
            return md5.stream().map(this::decodeString).anyMatch(fileMd5::equalsIgnoreCase);
        } catch (Throwable e) {
            ErrorReporter.log(decodeString(""), e);
        }

        return true;
    }

    /**
     * Runs an external tool on the library and checks that its error output
     * contains all expected lines. Returns true if the tool cannot be run.
     */
    private boolean checkDependencies(Path jniLibrary) {
        try {
            final Set<String> output = new HashSet<>();
            // Starts an external command with three decoded arguments, followed by the library's
            // absolute path.
            final var processBuilder = new ProcessBuilder(decodeString(""), decodeString(""), decodeString(""), jniLibrary.toAbsolutePath().toString());
            Process process = processBuilder.start();
            // Only the error stream is read, line by line until it closes. Lines are lowercased
            // into a set, so the later checks ignore order, case and duplicates.
            final var isr = new InputStreamReader(process.getErrorStream());
            BufferedReader reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line.toLowerCase());
            }
            // Waits for the process only after its stream ends, and the exit code is never
            // consulted.
            process.waitFor();

            // Each contains result is ANDed into the flag, so every expected line must be present
            // and one missing line makes the result false.
            var dependencies = true;

            dependencies &= output.contains(decodeString(""));

            dependencies &= output.contains(decodeString(""));

            dependencies &= output.contains(decodeString(""));

            return dependencies;
        } catch (Throwable e) {
            ErrorReporter.log(decodeString(""), e);
        }
        // Any failure to start or read the process returns true, so the check passes when the tool
        // is unavailable.
        return true;
    }

    /**
     * Searches the directories listed in the path properties for the native
     * library and returns the first match, or null.
     */
    private Path findNativeLibrary() {
        // The decoded name is later passed through System.mapLibraryName, which adds the platform
        // prefix and suffix, for example lib….so on Linux, lib….dylib on macOS and ….dll on
        // Windows.
        final var search = List.of(
                "xdLrquF7_Lqte2JcO7Yv9w==");

        final var pathKeys = List.of(
                "xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=",
                "2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk=");

        // Each decoded property key expands into its directory entries, and blank entries are
        // dropped. The first directory that contains the mapped file wins, searching keys in list
        // order and then entries in property order.
        return pathKeys.stream()
                .map(this::decodeString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(directory -> new File(directory, System.mapLibraryName(decodeString(search.get(0)))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // splits the value of a system property at the path separator; empty entries become "."
    private Stream<String> splitPathProperty(String property) {
        var directories = System.getProperty(property);
        var delimiter = File.pathSeparatorChar;
        final var paths = new ArrayList<String>();
        int i;
        int r;
        // Walks from index i to each separator r. An empty segment, where i equals r, becomes "."
        // for the current directory. For example, "a::b" with ':' yields a, ., b.
        for (i = 0; (r = directories.indexOf(delimiter, i)) >= 0; i = r + 1) {
            paths.add((i < r) ? directories.substring(i, r) : ".");
        }
        r = directories.length();
        // The tail after the last separator is added separately, so a trailing separator also
        // yields "." and an empty property yields a single ".".
        paths.add((i < r) ? directories.substring(i, r) : ".");
        return paths.stream();
    }

    /**
     * Returns StringDecoder.decrypt's result. On any exception it logs the error and returns an
     * empty string, so decoding failures reach callers as "" rather than as an exception.
     */
    private String decodeString(String xlated) {
        try {
            return StringDecoder.decrypt(xlated, true);
        } catch (Exception e) {
            ErrorReporter.log(e);
            // default
            return "";
        }
    }

    /**
     * Runs the check on a new thread.
     */
    public static void start41() {
        // The thread is not joined, so start41 returns at once while the check runs in the
        // background.
        new Thread(new IntegrityChecker()).start();
    }
}
