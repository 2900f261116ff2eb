/*
 * Checks at startup that a native library exists and matches known fingerprints, and ends the
 * application with a warning when it is missing or does not match. launch runs the check on a new
 * thread. run first skips the check unless LicenseGuard was loaded from an archive, then locates
 * the library with findNativeLibrary and picks one check per platform. Every embedded text is put
 * through decodeString before use. Failures queue a JavaFX dialog onto the application thread,
 * after which the process exits.
 */
package com.solrirel.crypto;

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

import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.OperatingSystems;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

/**
 * Instances hold no state; each run works only on local variables.
 */
@NoArgsConstructor
final class IntegrityChecker implements Runnable {

    @Override
    public void run() {
        // Random filler data; not used afterwards
        Random r = new Random();
        // n lies in the range 0 to 55, so the map and list built below may be empty.
        int n = r.nextInt(56);
        Map<String, String> w = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.setLength(0);
            int k = r.nextInt(20) + 5;
            for (int j = 0; j < k; j++) {
                sb.append((char) (33 + r.nextInt(94)));
            }
            String temp = sb.toString();
            sb.setLength(0);
            k = r.nextInt(20) + 5;
            for (int j = 0; j < k; j++) {
                sb.append((char) (33 + r.nextInt(94)));
            }
            String imps = sb.toString();
            w.put(temp, imps);
        }
        List<Integer> floatings = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            floatings.add(r.nextInt(1000));
        }
        floatings.sort(Comparator.reverseOrder());
        // Classes packed in a jar have resource URLs of the form jar:file:...!/..., so a "!" marks
        // loading from an archive; a null URL also takes the checking branch.
        URL loc = LicenseGuard.class.getResource(LicenseGuard.class.getSimpleName() + ".class");
        if (loc == null || loc.toString().contains("!")) {
            // Loaded from inside an archive, so the integrity is checked
        } else {
            // Loaded from a plain class file, nothing to check
            return;
        }

        // A null result means no candidate directory holds the library file.
        Path path = findNativeLibrary();
        if (path == null) {
            // Dialogs must be shown on the JavaFX application thread, so the warning is queued
            // with runLater while this background thread carries on; the finally block exits the
            // process even when showing the dialog or exiting the platform throws.
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decodeText("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.handle(t);
                } finally {
                    System.exit(0);
                }
            });
        }
        boolean ok = false;
        // Only one check runs, chosen by platform; on any other platform ok stays false, so the
        // second warning is shown and the process exits.
        if (OperatingSystems.isMacOs()) {
            ok = checkProcessOutput(path);
        } else if (OperatingSystems.isLinux()) {
            ok = checkMd5Fingerprint(path);
        } else if (OperatingSystems.isWindows()) {
            ok = checkDigest(path);
        }
        if (!ok) {
            // Same queued warning-then-exit pattern as above, with a different message.
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decodeText("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.handle(t);
                } finally {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Passes when the MD5 of the library file, as 32 hex digits, equals any of the decoded
     * expected values, ignoring case; this platform accepts two values. If opening or reading the
     * file throws, the error is logged and the method returns true.
     */
    private boolean checkDigest(Path path) {
        List<String> digests = List.of(
                "6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF",
                "430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF");
        try (InputStream stream = Files.newInputStream(path)) {
            var digest = DigestUtils.md5Hex(stream);
            return digests.stream().map(this::decodeString).anyMatch(digest::equalsIgnoreCase);
        } catch (Throwable t) {
            ErrorReporter.log(decodeString(""), t);
        }
        return true;
    }

    /**
     * Same comparison as checkDigest, but with a single expected value; read errors are likewise
     * logged and the method returns true.
     */
    private boolean checkMd5Fingerprint(Path path) {
        List<String> digests = List.of("-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF");
        try (InputStream stream = Files.newInputStream(path)) {
            var digest = DigestUtils.md5Hex(stream);
            return digests.stream().map(this::decodeString).anyMatch(digest::equalsIgnoreCase);
        } catch (Throwable t) {
            ErrorReporter.log(decodeString(""), t);
        }
        return true;
    }

    /**
     * Runs an external command with three decoded arguments followed by the library's absolute
     * path, and passes only if its error output contains all three expected lines.
     */
    private boolean checkProcessOutput(Path path) {
        try {
            Set<String> lines = new HashSet<>();
            Process p = new ProcessBuilder(
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    path.toAbsolutePath().toString()).start();
            // Only the error stream is read, to its end and before waitFor, so the child process
            // cannot stall on a full stderr pipe.
            InputStreamReader isr = new InputStreamReader(p.getErrorStream());
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are lowercased into a set, so the checks below are whole-line matches
                // independent of order and repeats; a decoded expected line must be lowercase to
                // ever match.
                lines.add(line.toLowerCase());
            }
            p.waitFor();
            // ok is ANDed with each containment test, so one missing line makes the result false;
            // any exception is logged and the method returns true.
            var ok = true;
            ok &= lines.contains(decodeString(""));
            ok &= lines.contains(decodeString(""));
            ok &= lines.contains(decodeString(""));
            return ok;
        } catch (Throwable t) {
            ErrorReporter.log(decodeString(""), t);
        }
        return true;
    }

    /**
     * Decodes two system property names and splits each property's value into directory entries,
     * dropping blank ones. Each remaining directory is paired with the platform library file name,
     * for example foo.dll on Windows or libfoo.so on Linux for a base name foo. Returns the first
     * existing file, searching the first property's directories first, or null when none exists.
     */
    private Path findNativeLibrary() {
        var encodedLibraryName = "xdLrquF7_Lqte2JcO7Yv9w==";
        return List.of("xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=", "2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk=").stream()
                .map(this::decodeString)
                .flatMap(this::splitPathEntries)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(t -> new File(t, System.mapLibraryName(decodeString(encodedLibraryName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    /**
     * Splits the named system property's value at File.pathSeparatorChar and turns every empty
     * entry into "." as a worked case: with ':' as separator, "a::b" yields "a", "." and "b", and
     * "a:" yields "a" and ".".
     */
    private Stream<String> splitPathEntries(String key) {
        String pathSeparator = System.getProperty(key);
        char sep = File.pathSeparatorChar;
        ArrayList<String> result = new ArrayList<String>();
        int start = 0;
        int length = pathSeparator.length();
        // Each pass records the text between start and the next separator, then moves start just
        // past that separator; the loop ends when no separator remains.
        for (int i = start; (i = pathSeparator.indexOf(sep, start)) >= 0; start = i + 1) {
            // path is never ""
            result.add(start < i ? pathSeparator.substring(start, i) : ".");
        }
        // The text after the last separator is always added, so a value with k separators gives
        // k+1 entries.
        result.add(start < length ? pathSeparator.substring(start, length) : ".");
        return result.stream();
    }

    /**
     * Decodes through StringDecoder with the flag set to true; if that throws, the exception is
     * reported and StringUtils.EMPTY is returned instead.
     */
    private String decodeString(String value) {
        try {
            return StringDecoder.decode(value, true);
        } catch (Exception e) {
            ErrorReporter.handle(e);
        }
        return StringUtils.EMPTY;
    }

    /**
     * The caller returns at once while the check runs on the new thread; nothing joins that
     * thread.
     */
    public static void launch() {
        Thread thread = new Thread(new IntegrityChecker());
        thread.start();
    }
}
