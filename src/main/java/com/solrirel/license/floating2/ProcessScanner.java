package com.solrirel.license.floating2;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.text.StringDecoder.decode;
import static com.solrirel.license.dialog.WarningDialog.showWarning;
import static com.solrirel.logging.ErrorLogger.logError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.common.text.StringDecoder;

import javafx.application.Platform;

final class ProcessScanner implements Runnable {

  private ProcessScanner() {
  }

  @Override
  public void run() {

    final var badList = List.of(
        "VW6fwUJOGWgsKkWQdC0M9A==",
        "7YEVhvEGOJKRP7KEBRAq1g==",
        "96Dydjdb0yz6qcgfNxHAug==",
        "IoDhrKHjETE4fLu57Qq2Gg==");

    final var processNames = readProcessNames();

    for (final String running : processNames) {
      final var filteredList = badList.stream()
          .map(StringDecoder::decode).toList();
      if (filteredList.stream()
          .anyMatch(filter -> running.toLowerCase().matches(".*" + filter + ".*"))) {

        Platform.runLater(() -> {
          try {
            showWarning(UNTRANSLATED(
                decode("")));
            Platform.exit();
          } catch (Throwable e) {
            logError(e);
            return;
          } finally {
            System.exit(0);
          }
        });
      }
    }
  }

  private List<String> readProcessNames() {
    final Path processFile;
    if (isMacOs()) {
      processFile = Paths.get(decode(""));
    } else {
      processFile = Paths
          .get(System.getenv(decode("")) +
              decode(
                  ""));
    }
    try {
      return Files.readAllLines(processFile);
    } catch (final Throwable e) {
    }
    return new ArrayList<>(); // empty list;
  }

  private boolean isMacOs() {
    final var os = System.getProperty("os.name").toLowerCase();
    if (os != null) {
      return os.contains("mac");
    }
    return false;
  }

  public static void start18() {

    final var t = new Thread(new ProcessScanner());
    t.start();

  }

}
