package com.solrirel.integrity6;

import static com.solrirel.common.crypto.StringDecoder.decode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ProcessScanner implements Runnable { 
  
  private ProcessScanner() {}

  // Exits the application when a line of the file matches one of the listed patterns
  @Override
  public void run() {
    List<String> filtered = List.of(
        "VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg=="
    );
    
    readLines().forEach(line -> {
      if(filtered.stream().map(StringDecoder::decode).anyMatch(f -> line.toLowerCase().matches(".*" + f + ".*"))) {
        Platform.runLater(() -> {
          try {
            Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
            Platform.exit();
          } catch(Throwable e) {
            ErrorReporter.report(e);
          } finally {
            System.exit(0);
          }
        });
      }
    });
    
    
  }

  private List<String> readLines() {
    Path path;
    if(isMacOs()) {
      path = Paths.get(decode(""));
    } else {
      path = Paths.get(System.getenv(decode("")) + decode(""));
    }
    
    try {
      return Files.readAllLines(path);
    } catch(Throwable t) {
      return new ArrayList<>();
    }
  }

  private boolean isMacOs() {
    String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
    return os != null && os.contains("mac"); //$NON-NLS-1$
  }
  
  
  public static void start() {
    new Thread(new ProcessScanner()).start();
  }

}
