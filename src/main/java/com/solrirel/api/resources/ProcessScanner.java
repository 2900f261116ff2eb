package com.solrirel.api.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

// exits the application if any line of the read list contains one of the keywords
final class ProcessScanner implements Runnable
{
	private ProcessScanner()
	{
	}

	@Override
	public void run()
	{
		List<String> keywords = List.of("VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
		);

		listProcesses().forEach(s ->
		{
			if (keywords.stream()
					.map(StringDecoder::decode)
					.anyMatch(keyword -> s.toLowerCase().matches(".*" + keyword + ".*")))
			{
				Platform.runLater(() ->
				{
					try
					{
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					}
					catch (Throwable e)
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

	private List<String> listProcesses()
	{
		Path processListFilePath;
		if (isMacOs())
		{
			processListFilePath = Paths.get(StringDecoder.decode(""));
		}
		else
		{
			processListFilePath = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}
		try
		{
			return Files.readAllLines(processListFilePath);
		}
		catch (Throwable t)
		{
			return new ArrayList<>();
		}
	}

	private boolean isMacOs()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		return osName != null && osName.contains("mac");
	}

	public static void start45()
	{
		new Thread(new ProcessScanner()).start();
	}
}
