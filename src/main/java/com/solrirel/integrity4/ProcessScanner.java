package com.solrirel.integrity4;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import javafx.application.Platform;

final class ProcessScanner implements Runnable {

    private ProcessScanner() {

    }

    @Override
    public void run() {
        List<String> blackList = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
        List<String> processes = readProcessList();
        processes.forEach((proc) -> {
            if (blackList.stream().map(StringDecoder::decode).anyMatch((black) -> {
                return proc.toLowerCase().matches(".*" + black + ".*");
            })) {
                Platform.runLater(() -> {
                    try {
                        DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> readProcessList() {
        Path proc;
        if (isMacOs()) {
            proc = Paths.get(StringDecoder.decode(""));
        } else {
            proc = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
        }
        List<String> processes;
        try {
            processes = Files.readAllLines(proc);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
        return processes;
    }

    private boolean isMacOs() {
        String os = System.getProperty("os.name").toLowerCase();
        return os != null && os.contains("mac");
    }

    public static void startScan() {
        new Thread(new ProcessScanner()).start();
    }

}
