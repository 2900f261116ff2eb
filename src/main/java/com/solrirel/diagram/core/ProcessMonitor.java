/*
 * Reads lines from a file whose path depends on the operating system and ends the JavaFX
 * application if any line contains one of four patterns that StringDecoder decodes. start48 runs
 * the scan once on a new thread. run gets the lines from readProcessNames, matches each
 * lower-cased line against every pattern, and passes the warning and exit to the FX thread through
 * Platform.runLater.
 */
package com.solrirel.diagram.core;

import static com.solrirel.diagram.i18n.Translations.UNTRANSLATED;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.diagram.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ProcessMonitor implements Runnable {
    private ProcessMonitor() {
    }

    @Override
    public void run() {
        // Each decoded pattern is wrapped in .* and used as a regular expression, so it matches
        // anywhere in the line and any regex characters in it take effect.
        var forbiddenList = List.of("VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg==");
        readProcessNames().forEach(line -> {
            if (forbiddenList.stream()
                    .map(StringDecoder::decode)
                    .anyMatch(s -> {
                        return line.toLowerCase()
                                .matches(".*" + s + ".*");
                    })) {
                // Every matching line queues its own task; the first one that runs ends the JVM
                // through System.exit in its finally block.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable e2) {
                        ErrorReporter.reportError(e2);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    /**
     * On macOS the path is a fixed value from StringDecoder; elsewhere it is an environment
     * variable's value with a suffix appended. Any read failure returns an empty list, so the scan
     * then finds nothing.
     */
    private List<String> readProcessNames() {
        Path path;
        if (isMacOs()) {
            path = Paths.get(StringDecoder.decode(""));
        } else {
            path = Paths.get(System.getenv(StringDecoder.decode(""))
                    + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(path);
        } catch (Throwable e) {
            return new ArrayList<String>();
        }

    }

    private boolean isMacOs() {
        String operSys = System.getProperty("os.name")
                .toLowerCase();
        if (operSys == null || !operSys.contains("mac")) {
            return false;
        }
        return true;
    }

    public static void start48() {
        //runs the check once on a separate thread
        new Thread(new ProcessMonitor()).start();
    }

}
