package com.solrirel.integrity11;

import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.common.internal.StringCipher.decrypt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.common.internal.StringCipher;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class BlockedEntryScanner implements Runnable
{
    private BlockedEntryScanner()
    {
    }

    @Override
    public void run()
    {
        List<String> blockedPatterns = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg=="
        );
        List<String> lines = readWatchedFileLines();
        lines.forEach(line -> {
            boolean isBlocked = blockedPatterns.stream().map(StringCipher::decrypt).anyMatch(pattern -> line.toLowerCase().matches(".*" + pattern + ".*"));
            if (isBlocked)
            {
                Platform.runLater(() -> {
                    try
                    {
                        Dialogs.showWarning(UNTRANSLATED(decrypt("")));
                        Platform.exit();
                    }
                    catch (final Throwable e)
                    {
                        ErrorReporter.report(e);
                    }
                    finally
                    {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> readWatchedFileLines()
    {
        Path filePath = null;
        if (isMacOs())
        {
            filePath = Paths.get(decrypt(""));
        }
        else
        {
            filePath = Paths.get(System.getenv(decrypt("")) + decrypt(""));
        }
        try
        {
            return Files.readAllLines(filePath);
        }
        catch (final Throwable e)
        {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs()
    {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName != null && osName.contains("mac");
    }

    public static void start84()
    {
        new Thread(new BlockedEntryScanner()).start();
    }
}
