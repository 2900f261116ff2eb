package com.solrirel.jarintegrity2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;

final class ProcessScanner
implements	Runnable
{
	private ProcessScanner
			(
			) {}

	@Override
	public void run() {
		List<String> blacklist = List.of
			(	"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
			);
		listProcessNames().forEach
			(	r -> {
						if	(	blacklist.stream()
									.map
										(	StringDecoder::decode
										)
									.anyMatch(b -> r.toLowerCase().matches(".*" + b + ".*"))
									){
								Platform.runLater(() -> {
									try {
										Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(""))); 
										Platform.exit();
									} catch (Throwable throwable) {
										ErrorReporter.report(throwable);
									} finally {
										System.exit(0);
									}
								});
							}
				}
			);
	}

	private	List<String>							listProcessNames
													(
													) {
		Path path;
		if (	isMacOs()
			){
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get
				(	System.getenv
						(	StringDecoder.decode("")
						) + StringDecoder.decode("")
				);
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable throwable) {
			return new ArrayList<>();
		}
	}

	private	boolean isMacOs() {
		String OS = System.getProperty("os.name").toLowerCase();
		return (OS != null) && OS.contains("mac");
	}

	public	static void 							start
													(
													) {
		new Thread(new ProcessScanner()).start();
	}
}
