/*
 * Verifies, on a background thread, that a native library found on configured search paths matches
 * expected content, and closes the application when it is missing or fails the check. run first
 * decides whether the code is loaded from an archive. findNativeLibrary then resolves the library
 * by splitting two system properties into directories. One of three per-platform checks judges the
 * file: MD5 against decoded hash lists on Windows and Linux, or the error output of an external
 * command on macOS. Every encoded string passes through decodeString, and any failure inside a
 * check is logged and treated as a pass.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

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
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Created only by start30 through the no-argument constructor; it holds no fields, so each run is
 * independent.
 */
@NoArgsConstructor
final class IntegrityChecker implements Runnable {

    @Override
    public void run() {
        // Builds throwaway random data; the results are never used.
        Random r = new Random();
        int count = r.nextInt(56);
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.setLength(0);
            int count2 = r.nextInt(20) + 5;
            for (int j = 0; j < count2; j++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            count2 = r.nextInt(20) + 5;
            for (int j = 0; j < count2; j++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String value = sb.toString();
            map.put(key, value);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(r.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());
        // The check only runs when the classes are loaded from an archive.
        URL url = JarVerifier.class.getResource(JarVerifier.class.getSimpleName() + ".class");
        // A class URL from a jar has the form jar:file:...!/entry, so the '!' marks archive
        // loading. A missing resource also runs the check, while classes loaded from a plain
        // directory skip it entirely.
        if (url == null || url.toString().contains("!")) {
            Path path = findNativeLibrary();
            if (path == null) {
                // UI work goes through Platform.runLater because run executes on its own thread;
                // the finally block makes System.exit(0) happen even when the warning or
                // Platform.exit throws.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.reportError(ex);
                    } finally {
                        System.exit(0);
                    }
                });
            }
            // check stays false on a platform that none of the OperatingSystems tests match, which
            // leads to the second warning and exit.
            boolean check = false;
            if (OperatingSystems.isMacOs()) {
                check = checkWithExternalTool(path);
            } else if (OperatingSystems.isLinux()) {
                check = checkMd5Secondary(path);
            } else if (OperatingSystems.isWindows()) {
                check = checkMd5Primary(path);
            }
            if (!check) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.reportError(ex);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        }
    }

    private boolean checkMd5Primary(Path libJarPath) {
        List<String> expectedHashes = List.of("6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF", "430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF");

        // The stream is closed by try-with-resources. Each expected entry is decoded before a
        // case-insensitive compare with the hex digest, so matching either entry passes.
        try (InputStream is = Files.newInputStream(libJarPath)) {
            String checksum = DigestUtils.md5Hex(is);
            return expectedHashes.stream().map(this::decodeString).anyMatch(checksum::equalsIgnoreCase);
        } catch (Throwable t) {
            ErrorReporter.logError(decodeString(""), t);
            return true;
        }
    }

    /**
     * Works like checkMd5Primary but accepts a single hash; run uses it on Linux.
     */
    private boolean checkMd5Secondary(Path libJarPath) {
        List<String> expectedHashes = List.of("-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF");

        try (InputStream is = Files.newInputStream(libJarPath)) {
            String checksum = DigestUtils.md5Hex(is);
            return expectedHashes.stream().map(this::decodeString).anyMatch(checksum::equalsIgnoreCase);
        } catch (Throwable t) {
            ErrorReporter.logError(decodeString(""), t);
            return true;
        }
    }

    private boolean checkWithExternalTool(Path libJarPath) {
        try {
            Set<String> out = new HashSet<>();
            // The command is three decoded arguments followed by the library's absolute path.
            ProcessBuilder pb = new ProcessBuilder(
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    libJarPath.toAbsolutePath().toString());
            Process p = pb.start();
            // Only the error stream is read, to its end, before waitFor; the exit code is never
            // examined.
            InputStreamReader isr = new InputStreamReader(p.getErrorStream());
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are lower-cased into a set, so order and duplicates don't matter, and each
                // expected value must equal a whole line in lower case.
                out.add(line.toLowerCase());
            }
            p.waitFor();
            // All three decoded lines must be present; one missing makes the result false.
            boolean signed = true;
            signed &= out.contains(decodeString(""));
            signed &= out.contains(decodeString(""));
            signed &= out.contains(decodeString(""));
            return signed;
        } catch (Throwable t) {
            ErrorReporter.logError(decodeString(""), t);
            return true;
        }
    }

    /**
     * Returns the first existing file named by System.mapLibraryName of the decoded library name,
     * searching the directories of two decoded system properties in property order; blank entries
     * are skipped, and null means nothing was found. mapLibraryName adds the platform's prefix and
     * suffix, for example foo becomes libfoo.so on Linux and foo.dll on Windows.
     */
    private Path findNativeLibrary() {
        String libFileName = "xdLrquF7_Lqte2JcO7Yv9w==";
        List<String> props = List.of("xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=", "2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk=");
        Stream<String> propsStrings = props.stream().map(this::decodeString);
        Stream<String> paths = propsStrings.flatMap(this::splitPathProperty);
        List<String> libPaths = paths.collect(Collectors.toList());
        return libPaths.stream()
                .filter(StringUtils::isNotBlank)
                .map(libPath -> new File(libPath, System.mapLibraryName(decodeString(libFileName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    /**
     * Splits the property's value on File.pathSeparatorChar and turns each empty segment into the
     * current directory: with ':' the value a::b gives a, ., b, and a: gives a and .
     */
    private Stream<String> splitPathProperty(String property) {
        String values = System.getProperty(property);
        final char sep = File.pathSeparatorChar;
        final List<String> paths = new ArrayList<>();
        int off, next;
        for (off = 0; (next = values.indexOf(sep, off)) >= 0; off = next + 1) {
            paths.add(off < next ? values.substring(off, next) : ".");
        }
        int end = values.length();
        paths.add(off < end ? values.substring(off, end) : ".");
        return paths.stream();
    }

    /**
     * Decryption errors are reported and yield an empty string, so callers never see an exception
     * from decoding.
     */
    private String decodeString(String arg) {
        try {
            return StringDecoder.decrypt(arg, true);
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
            return "";
        }
    }

    /**
     * Each call makes a new checker on a new thread and returns at once; the outcome reaches the
     * user only through the dialogs posted from run.
     */
    public static void start30() {
        Thread thread = new Thread(new IntegrityChecker());
        thread.start();
    }
}
