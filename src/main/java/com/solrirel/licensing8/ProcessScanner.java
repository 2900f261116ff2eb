package com.solrirel.licensing8;

import com.solrirel.license4.Messages;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

final class ProcessScanner implements Runnable {


    private ProcessScanner() {}

    // Shows a warning and quits the application if any line of the file matches one of the patterns
    @Override
    public void run() {
        List<String> proc = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");

        List<String> read = readProcessList();

        read.forEach(aWeek -> {
            if (proc.stream()
                            .map(StringDecoder::decode)
                            .anyMatch(t -> aWeek.toLowerCase().matches(".*" + t + ".*")))
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable r) {
                        ErrorReporter.report(r);
                    } finally {
                        System.exit(0);
                    }
                });
        });
    }

    private List<String> readProcessList() {
        Path path;
        if (isMacOs())
            path = Paths.get(StringDecoder.decode(""));
        else {
            String environment = System.getenv(StringDecoder.decode(""));
            path = Paths.get(environment + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(path);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        String osName = System.getProperty("os.name").toLowerCase();

        return osName != null && osName.contains("mac");
    }

    public static void start() {
        ProcessScanner version = new ProcessScanner();
        new Thread(version).start();
    }

}
