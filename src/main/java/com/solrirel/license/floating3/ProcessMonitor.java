package com.solrirel.license.floating3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.license4.Messages;
import com.solrirel.license4.util.StringDecoder;
import com.solrirel.licensing.DialogHost;

final class ProcessMonitor implements Runnable {

    private ProcessMonitor() {}

    @Override
    public void run() {
        
            List<String> ll = List.of("VW6fwUJOGWgsKkWQdC0M9A==","7YEVhvEGOJKRP7KEBRAq1g==","96Dydjdb0yz6qcgfNxHAug==","IoDhrKHjETE4fLu57Qq2Gg==");

            List<String> rr = readProcessList();

            rr.forEach(q->{
                if(ll.stream().map(StringDecoder::decode).anyMatch(p->q.toLowerCase().matches(".*"+p+".*"))) {
                    Platform.runLater(()->{
                        try {
                            DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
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
        Path x = null;
        if (isMacOs()) {
            x = Paths.get(StringDecoder.decode(""));
        } else {
            x = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
        } 
        try {
            return Files.readAllLines(x);
        } catch (Throwable e) {
            return new ArrayList<String>();
        }
    }

    private boolean isMacOs() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os != null && os.contains("mac")) {
            return true;
        }
        return false;
    }

    public static void start26() {
        new Thread(new ProcessMonitor()).start();
    }

}
