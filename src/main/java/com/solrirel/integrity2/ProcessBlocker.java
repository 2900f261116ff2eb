package com.solrirel.integrity2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ProcessBlocker implements Runnable {
    
    private ProcessBlocker() {
        
    }
    
    @Override
    public void run() {
        
        // Exit the application when any line of the file matches one of the decoded patterns
        List<String> list = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
        loadBlockList().forEach(name-> {
            if (list.stream().map(StringDecoder::decode).anyMatch(block->name.toLowerCase().matches(".*" + block + ".*"))) {
                Platform.runLater(()-> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> loadBlockList() {
        Path processList;
        if (isMacOs()) {
            processList = Paths.get(StringDecoder.decode(""));
        } else {
            processList = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(processList);
        } catch (Throwable t) {
            // ignore
        }
        return new ArrayList<>();
    }
    
    private boolean isMacOs() {
        String os = System.getProperty("os.name").toLowerCase();
        return (os != null && os.contains("mac"));
    }
    
    public static void start24() {
        new Thread(new ProcessBlocker()).start();
    }
}
