/*
 * Runs on a background thread to locate the application's native library and compare it against
 * expected fingerprints. The check depends on the operating system: Windows and Linux compare an
 * MD5 digest of the file, while macOS inspects the error output of an external command. When the
 * classes are not loaded from an archive, run returns without checking. A missing library or a
 * failed check schedules a warning dialog on the JavaFX thread and then ends the process. Every
 * stored literal passes through decryptString before use.
 */
package com.solrirel.account.session;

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
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.text.core.StringDecoder;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Checks the native library against known checksums and exits the application
 * when it is missing or does not match.
 */
@RequiredArgsConstructor
final class NativeLibraryVerifier implements Runnable {

    @Override
    public void run() {
        Random random = new Random();
        int size = random.nextInt(56);
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < size; j++) {
            sb.setLength(0);
            int keyLen = random.nextInt(20) + 5;
            for (int k = 0; k < keyLen; k++) {
                sb.append((char) (33 + random.nextInt(94)));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valLen = random.nextInt(20) + 5;
            for (int k = 0; k < valLen; k++) {
                sb.append((char) (33 + random.nextInt(94)));
            }
            String val = sb.toString();
            map.put(key, val);
        }
        List<Integer> ints = new ArrayList<>();
        for (int j = 0; j < size; j++) {
            ints.add(random.nextInt(1000));
        }
        ints.sort(Comparator.reverseOrder());
        // A class loaded from a jar has a URL of the form jar:file:...!/path. A URL without '!'
        // therefore means the classes come from a directory. A null URL still goes on to the
        // check.
        URL selfClassUrl = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
        // Skip the check when the classes are not loaded from an archive
        if (selfClassUrl != null && !selfClassUrl.toString().contains("!")) {
            return;
        }
        Path library = findNativeLibrary();
        if (library == null) {
            // Platform.runLater is used because the dialog must be shown on the FX thread. The
            // finally block calls System.exit(0) even if showing the dialog or exiting the
            // platform throws.
            Platform.runLater(() -> {
                try {
                    String messageText = StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=");
                    Dialogs.showWarning(Translation.UNTRANSLATED(messageText));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                } finally {
                    System.exit(0);
                }
            });
        }
        boolean result = false;
        // On an operating system matched by none of these branches, result stays false, so the
        // warning-and-exit path runs.
        if (OperatingSystems.isMacOs()) {
            result = checkProcessOutput(library);
        } else if (OperatingSystems.isLinux()) {
            result = verifyMd5HashAlt(library);
        } else if (OperatingSystems.isWindows()) {
            result = verifyMd5Hash(library);
        }
        if (!result) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                } finally {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Hashes the whole file with MD5 to hex and compares it case-insensitively with each decrypted
     * entry. The method returns true when either of the two entries matches. If opening or reading
     * the file throws, the error is logged and the method returns true.
     */
    private boolean verifyMd5Hash(Path library) {
        final List<String> valid = List.of(
            "6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF",
            "430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF"
        );
        try {
            try (InputStream is = Files.newInputStream(library)) {
                String md5Hex = DigestUtils.md5Hex(is);
                return valid.stream().map(this::decryptString)
                        .anyMatch(hash -> hash.equalsIgnoreCase(md5Hex));
            }
        } catch (Throwable t) {
            String messageText = decryptString("");
            ErrorReporter.logError(messageText, t);
            return true;
        }
    }

    /**
     * Same procedure as verifyMd5Hash but with a single accepted digest; it is used on Linux.
     */
    private boolean verifyMd5HashAlt(Path library) {
        final List<String> valid = List.of(
            "-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF"
        );
        try {
            try (InputStream is = Files.newInputStream(library)) {
                String md5Hex = DigestUtils.md5Hex(is);
                return valid.stream().map(this::decryptString)
                        .anyMatch(hash -> hash.equalsIgnoreCase(md5Hex));
            }
        } catch (Throwable t) {
            String messageText = decryptString("");
            ErrorReporter.logError(messageText, t);
            return true;
        }
    }

    /**
     * Runs a command with two fixed arguments plus the library's absolute path and collects its
     * standard error as lower-cased lines in a set. The check passes only if all three expected
     * lines are present. Standard output is not read, and any exception logs and yields true.
     */
    private boolean checkProcessOutput(Path library) {
        try {
            Set<String> errorLines = new HashSet<>();
            String command = decryptString("");
            String firstArgument = decryptString("");
            String secondArgument = decryptString("");
            String fileName = library.toAbsolutePath().toString();

            Process process = new ProcessBuilder(command, firstArgument, secondArgument, fileName).start();
            InputStreamReader reader = new InputStreamReader(process.getErrorStream());
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                errorLines.add(line.toLowerCase());
            }
            // The wait starts only after the error stream has reached end of stream. The exit code
            // is never inspected.
            process.waitFor();
            boolean isValid = true;
            isValid &= errorLines.contains(decryptString(""));
            isValid &= errorLines.contains(decryptString(""));
            isValid &= errorLines.contains(decryptString(""));
            return isValid;
        } catch (Throwable t) {
            String messageText = decryptString("");
            ErrorReporter.logError(messageText, t);
            return true;
        }
    }

    /**
     * Splits the values of two system properties into directories and looks in each for the file
     * name from System.mapLibraryName. For example, a name x becomes libx.so on Linux and x.dll on
     * Windows. The first existing file wins, so property order sets search priority. The result is
     * null when no directory holds the file.
     */
    private Path findNativeLibrary() {
        String encodedLibraryName = "xdLrquF7_Lqte2JcO7Yv9w==";
        final List<String> propertyNames = List.of(
            "xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=",
            "2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk="
        );
        return propertyNames.stream().map(this::decryptString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream().filter(StringUtils::isNotBlank)
                .map(path -> new File(path, System.mapLibraryName(decryptString(encodedLibraryName))))
                .filter(File::exists).map(File::toPath).findFirst().orElse(null);
    }

    /**
     * Splits the value on File.pathSeparatorChar and turns each empty entry into ".". On Linux,
     * "a::b:" yields a, ., b and then "." for the trailing empty entry. If the property is unset,
     * pathProperty is null and indexOf throws NullPointerException.
     */
    private Stream<String> splitPathProperty(final String property) {
        String pathProperty = System.getProperty(property);
        char pathSeparator = File.pathSeparatorChar;
        List<String> pathList = new ArrayList<>();
        int pathStart = 0;
        int pathBound;
        while ((pathBound = pathProperty.indexOf(pathSeparator, pathStart)) >= 0) {
            pathList.add(pathStart < pathBound ? pathProperty.substring(pathStart, pathBound) : ".");
            pathStart = pathBound + 1;
        }

        int pathIndex = pathProperty.length();
        pathList.add(pathStart < pathIndex ? pathProperty.substring(pathStart, pathIndex) : ".");

        return pathList.stream();
    }

    /**
     * A decryption failure is reported and returns an empty string, so callers get "" instead of
     * an exception.
     */
    private String decryptString(final String encryptedMessage) {
        try {
            return StringDecoder.decrypt(encryptedMessage, true);
        } catch (Exception e) {
            ErrorReporter.reportError(e);
            return StringUtils.EMPTY;
        }
    }

    /**
     * Starts the check on its own thread so the caller is not blocked by file hashing or by the
     * external command.
     */
    public static void startVerification() {
        new Thread(new NativeLibraryVerifier()).start();
    }
}
