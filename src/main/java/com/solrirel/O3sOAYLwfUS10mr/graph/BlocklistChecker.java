package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.text.common.StringDecoder;
import com.solrirel.licensing9.Translation;

import javafx.application.Platform;

/**
 * Checks the lines of a file against a blocklist of patterns.
 */
final class BlocklistChecker implements Runnable {

 private BlocklistChecker() {
 }

 @Override
 public void run() {
  final List<String> encodedPatterns = List.of(
     "VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==",
     "96Dydjdb0yz6qcgfNxHAug==",
     "IoDhrKHjETE4fLu57Qq2Gg==");

  this.readLines().forEach(line -> {
   boolean isBlocklisted = encodedPatterns.stream()
     .map(StringDecoder::decode)
     .anyMatch(s -> line.toLowerCase().matches(".*" + s + ".*"));
   if (isBlocklisted) {
    Platform.runLater(() -> {
     try {
      Dialogs.showWarning(Translation.UNTRANSLATED(
        StringDecoder.decode("")));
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

 /**
  * Read the lines of the checked file, or an empty list if it cannot be read.
  */
 private List<String> readLines() {
  final Path path;
  if (isMacOs()) {
   path = Paths.get(StringDecoder.decode(""));
  } else {
   path = Paths.get(System.getenv(
      StringDecoder.decode(""))
     + StringDecoder.decode(""));
  }
  try {
    return Files.readAllLines(path);
  } catch (Throwable e) {
    return new ArrayList<>();
  }
 }

 /**
  * Check if this is a Mac environment.
  */
 private boolean isMacOs() {
  final String os = System.getProperty("os.name").toLowerCase();
  return os != null && os.contains("mac");
 }

 /**
  * Start the blocklist check on a new thread.
  */
 public static void start31() {
  final Thread checkerThread = new Thread(new BlocklistChecker());
  checkerThread.start();
 }
}
