package com.solrirel.licensing7;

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

@NoArgsConstructor
final class IntegrityChecker implements Runnable {

    @Override
    public void run() {
        Random random = new Random();

        int numPairs = random.nextInt(56);

        Map<String, String> randomStrings = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numPairs; i++) {
            // Generate a random string for the key
            sb.setLength(0); // Clear the StringBuilder
            int keyLength = random.nextInt(20) + 5; // Random length between 5 and 24
            for (int j = 0; j < keyLength; j++) {
                char randomChar = (char) (random.nextInt(94) + 33); // ASCII range for printable characters
                sb.append(randomChar);
            }
            String key = sb.toString();

            // Generate a random string for the value
            sb.setLength(0); // Clear the StringBuilder
            int valueLength = random.nextInt(20) + 5; // Random length between 5 and 24
            for (int j = 0; j < valueLength; j++) {
                char randomChar = (char) (random.nextInt(94) + 33); // ASCII range for printable characters
                sb.append(randomChar);
            }
            String value = sb.toString();

            // Add the pair to the map
            randomStrings.put(key, value);
        }

        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i < numPairs; i++) {
            randomNumbers.add(random.nextInt(1000)); // Generate numbers between 0 and 999
        }
        randomNumbers.sort(Comparator.reverseOrder());

        // Only check when running from a packaged jar
        URL main = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (main == null || main.toString().contains("!")) {
        } else {
            return;
        }

        Path lib = findNativeLibrary();

        if (lib == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.logException(ex);
                } finally {
                    System.exit(0);
                }
            });
        }

        boolean valid = false;
        if (OperatingSystems.isMacOs()) {
            valid = checkSignature(lib);
        } else if (OperatingSystems.isLinux()) {
            valid = verifyMd5HashesLegacy(lib);
        } else if (OperatingSystems.isWindows()) {
            valid = verifyMd5Hashes(lib);
        }

        if (!valid) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.logException(ex);
                } finally {
                    System.exit(0);
                }
            });
        }
    }

    private boolean verifyMd5Hashes(Path lib) {
        final List<String> validMd5Hashes = List.of("6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF",
                "430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF"
                );

        try (InputStream is = Files.newInputStream(lib)) {
            String md5Hex = DigestUtils.md5Hex(is);
            return validMd5Hashes.stream().map(this::decodeString)
                    .anyMatch(md5Hex::equalsIgnoreCase);
        } catch (Throwable throwable) {
            ErrorReporter.logError(decodeString(""), throwable);
        }
        return false;
    }

    private boolean verifyMd5HashesLegacy(Path lib) {
        final List<String> validMd5Hashes = List.of("-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF"
        );

        try (InputStream is = Files.newInputStream(lib)) {
            String md5Hex = DigestUtils.md5Hex(is);
            return validMd5Hashes.stream().map(this::decodeString)
                    .anyMatch(md5Hex::equalsIgnoreCase);
        } catch (Throwable throwable) {
            ErrorReporter.logError(decodeString(""), throwable);
        }
        return false;
    }

    private boolean checkSignature(Path lib) {
        try {
            Set<String> resultRows = new HashSet<>();
            Process process = new ProcessBuilder(decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    lib.toAbsolutePath().toString()).start();
            InputStreamReader reader = new InputStreamReader(process.getErrorStream());
            BufferedReader bufferedReader = new BufferedReader(reader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                resultRows.add(line.toLowerCase());
            }
            process.waitFor();

            return true
                    & resultRows.contains(decodeString(""))
                    & resultRows.contains(decodeString(""))
                    & resultRows.contains(decodeString(""));

        } catch (Throwable throwable) {
            ErrorReporter.logError(decodeString(""), throwable);
        }
        return false;
    }

    private Path findNativeLibrary() {
        String libName = "xdLrquF7_Lqte2JcO7Yv9w==";
        return List.of("xaYbDuVbODzFzHnTvCE6snJBuVyqTTSDIdO_hQtXWzQ=", "2Lk-f9Ez3uk0ecslR-yYEUAVWoWDYN9Zuy8V6LHphtk=")
                .stream()
                .map(this::decodeString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(pathEntry -> new File(pathEntry, System.mapLibraryName(decodeString(libName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitPathProperty(final String name) {
        final String value = System.getProperty(name);
        final char separatorChar = File.pathSeparatorChar;
        final List<String> result = new ArrayList<String>();
        int index = 0;
        int separatorIndex;
        while ((separatorIndex = value.indexOf(separatorChar, index)) >= 0) {
            result.add(index < separatorIndex ? value.substring(index, separatorIndex) : ".");
            index = separatorIndex + 1;
        }
        final int length = value.length();
        result.add(index < length ? value.substring(index, length) : ".");
        return result.stream();
    }

    private String decodeString(String encryptedString) {
        try {
            return StringDecoder.decode(encryptedString);
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        return "";
    }

    public static void start33() {
        new Thread(new IntegrityChecker()).start();
    }

}
