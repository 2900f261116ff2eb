/*
 * Checks on a background thread that a native library shipped with the application is the expected
 * one, and shuts the application down when the library is missing or fails the check. startChecker
 * starts the thread. run returns at once unless the class was loaded from inside a jar. Otherwise
 * it finds the library by walking directories named in two system properties, then runs one check
 * per operating system: an MD5 digest compared with a list of encoded values on Linux and Windows,
 * or an external process whose error output must contain certain lines on macOS. A failure queues
 * a JavaFX warning dialog with Platform.runLater, and that dialog always ends in System.exit(0).
 */
package com.solrirel.integrity8;

import static com.solrirel.i18n.core.TextDecoder.decode;
import static com.solrirel.i18n.core.TextDecoder.decodeText;
import static com.solrirel.license4.Messages.UNTRANSLATED;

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

import lombok.AllArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.OperatingSystems;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Used to validate the native library for the different operating systems
 */
@AllArgsConstructor()
final class ApplicationMain3 implements Runnable {

    @Override
    public void run() {
        // Throwaway random data; none of it is used afterwards
        Random random = new Random();
        int size = random.nextInt(56);
        Map<String, String> map = new HashMap<>();
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < size; i++) {
            str.setLength(0);
            int length = random.nextInt(20) + 5;
            for (int k = 0; k < length; k++) {
                str.append((char) (random.nextInt(94) + 0X21));
            }
            String key = str.toString();
            str.setLength(0);
            length = random.nextInt(20) + 5;
            for (int k = 0; k < length; k++) {
                str.append((char) (random.nextInt(94) + 0X21));
            }
            map.put(key, str.toString());
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());
        // A class-file URL contains "!" only in the jar form (jar:...!/entry), so running from a
        // plain classes directory skips every check below; a null resource still goes on to the
        // checks.
        URL resource = ApplicationMain2.class.getResource(ApplicationMain2.class.getSimpleName() + ".class");
        // Only checked when running from a packaged jar
        if (resource != null && !resource.toString().contains("!")) {
            return;
        }
        Path libPath = findNativeLibrary();
        if (libPath == null) {
            // The dialog runs later on the FX application thread, and the finally block makes the
            // process exit even if showing the dialog or Platform.exit throws.
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decode("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
        }
        // ok stays false on an operating system that matches none of the three branches, so such
        // systems always get the failure dialog.
        boolean ok = false;
        if (OperatingSystems.isMacOs()) {
            ok = inspectWithExternalTool(libPath);
        } else if (OperatingSystems.isLinux()) {
            ok = verifyMd5(libPath);
        } else if (OperatingSystems.isWindows()) {
            ok = verifyMd5Any(libPath);
        }
        if (!ok) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decode("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Used on Windows, where either of two digests is accepted. The file is hashed once and each
     * list entry is decoded and compared case-insensitively. Any failure to open or hash the file
     * is logged and counted as a pass.
     */
    private boolean verifyMd5Any(Path libraryPath) {
        List<String> md5s = List.of("6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF",
                "430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF");
        try (InputStream is = Files.newInputStream(libraryPath)) {
            String md5 = DigestUtils.md5Hex(is);
            return md5s.stream()
                    .map(this::decodeString)
                    .anyMatch(md5::equalsIgnoreCase);
        } catch (Throwable t) {
            ErrorReporter.log(decodeString(""), t);
            return true;
        }
    }

    /**
     * Same check as verifyMd5Any but with one expected digest; used on Linux.
     */
    private boolean verifyMd5(Path libraryPath) {
        List<String> md5s = List.of("-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF");
        try (InputStream is = Files.newInputStream(libraryPath)) {
            String md5 = DigestUtils.md5Hex(is);
            return md5s.stream()
                    .map(this::decodeString)
                    .anyMatch(md5::equalsIgnoreCase);
        } catch (Throwable t) {
            ErrorReporter.log(decodeString(""), t);
            return true;
        }
    }

    private boolean inspectWithExternalTool(Path libraryPath) {
        boolean ok = true;
        try {
            Set<String> libs = new HashSet<>();
            // Starts an external command with three decoded arguments followed by the library's
            // absolute path; only its error stream is read.
            Process proc = new ProcessBuilder(decodeString(""), decodeString(""), decodeString(""), libraryPath.toAbsolutePath().toString()).start();

            InputStreamReader isr = new InputStreamReader(proc.getErrorStream());
            BufferedReader br = new BufferedReader(isr);

            String line;
            // Each error-output line is lower-cased into a set, so the later checks match whole
            // lines regardless of case, order or repetition. The stream is drained before waitFor,
            // so the process cannot stall on a full pipe.
            while ((line = br.readLine()) != null) {
                libs.add(line.toLowerCase());
            }
            proc.waitFor();
            // The &= chain needs all three expected lines; if any one is missing ok ends false. An
            // exception anywhere in this method counts as a pass instead.
            ok &= libs.contains(decodeString(""));
            ok &= libs.contains(decodeString(""));
            ok &= libs.contains(decodeString(""));
        } catch (Throwable t) {
            ErrorReporter.log(decodeString(""), t);
            ok = true;
        }
        return ok;
    }

    /**
     * Reads two system properties in order, splits each into directory entries, drops blank ones,
     * and returns the first directory holding the platform file name. System.mapLibraryName adds
     * the prefix and suffix, for example "x" becomes "libx.so" on Linux or "x.dll" on Windows.
     * Returns null when no candidate exists.
     */
    private Path findNativeLibrary() {
        String libName = "xdLrquF7_Lqte2JcO7Yv9w==";
        return List.of("xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=",
                "2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk="
                )
                .stream()
                .map(this::decodeString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream().filter(StringUtils::isNotBlank)
                .map(directory -> new File(directory, System.mapLibraryName(decodeString(libName))))
                .filter(file -> file.exists())
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // Splits a path-list system property into its entries; empty entries become "."
    private Stream<String> splitPathProperty(String propertyName) {
        String jnaPath = System.getProperty(propertyName);
        if (jnaPath == null) {
            return Stream.empty();
        }

        char pathSep = File.pathSeparatorChar;
        List<String> list = new ArrayList<>();
        int start = 0;
        int index;
        // Worked example with ':' as separator: "a::b:" yields "a", then "." for the empty entry,
        // then "b"; the empty tail after the last separator adds a final ".".
        for (; (index = jnaPath.indexOf(pathSep, start)) >= 0; start = index + 1) {
            list.add(start < index ? jnaPath.substring(start, index) : ".");
        }
        int length = jnaPath.length();
        list.add(start < length ? jnaPath.substring(start, length) : ".");
        return list.stream();
    }

    /**
     * Decoding errors are reported and replaced by "", so callers never see an exception, only an
     * empty string.
     */
    private String decodeString(String s) {
        String res;
        try {
            res = decodeText(s, true);
        } catch (Exception e) {
            ErrorReporter.report(e);
            res = "";
        }
        return res;
    }

    /**
     * Each call starts a new thread and returns immediately, so the check runs alongside the rest
     * of startup.
     */
    public static void startChecker() {
        new Thread(new ApplicationMain3()).start();
    }
}
