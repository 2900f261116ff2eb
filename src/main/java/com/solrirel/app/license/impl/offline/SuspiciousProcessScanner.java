/*
 * start launches a new thread running run, so the check does not block the caller. run reads a
 * file whose path is decoded per operating system and lowercases each line. Each line is then
 * matched against the decoded patterns, and any match queues a warning dialog and System.exit on
 * the JavaFX thread. If the file cannot be read, the list is empty and nothing happens.
 */
package com.solrirel.app.license.impl.offline;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.license4.Messages;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import javafx.application.Platform;

/**
 * Reads the lines of a file once and shuts the application down when a line
 * matches one of the patterns.
 */
final class SuspiciousProcessScanner implements Runnable
{
	private SuspiciousProcessScanner()
	{

	}

	@Override
	public void run()
	{
		// Each entry is decoded for every line and embedded in a regular expression, so the
		// decoded text is matched as a regex and not as a literal.
		List<String> patterns = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
		List<String> processList = readProcessList();

		processList.forEach(p -> {
			boolean match = patterns.stream().map(StringDecoder::decrypt)
					.anyMatch(pattern -> p.toLowerCase().matches(".*" + pattern + ".*"));
			if (match)
			{
				Platform.runLater(() -> {
					try
					{
						DialogHost.Dialogs.showWarning(
								Messages.UNTRANSLATED(StringDecoder.decrypt("")));
						Platform.exit();
					} catch (Throwable t)
					{
						ErrorReporter.reportError(t);
					}
					 finally
					{
						System.exit(0);
					}

				});
				return;
			}
		});
	}

	private List<String> readProcessList()
	{
		Path p;
		if (isMacOs())
		{
			p = Paths.get(StringDecoder.decrypt(""));
		} else
		{
			// The directory comes from a decoded environment variable name with a decoded suffix
			// appended.
			p = Paths.get(System.getenv(StringDecoder.decrypt(""))
					+ StringDecoder.decrypt(""));
		}
		try
		{
			// Any read failure, including a missing file, falls through to an empty list.
			return Files.readAllLines(p);
		} catch (Throwable t)
		{
		}
		return new ArrayList<>();
	}

	private boolean isMacOs()
	{
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void start()
	{
		Runnable runnable = new SuspiciousProcessScanner();
		Thread thread = new Thread(runnable);
		thread.start();
	}
}
