package com.solrirel.account.session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.core.security.StringDecoder;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import javafx.application.Platform;

/**
 * 讀取檔案內容，若任一行符合解密後之樣式，則顯示警告並結束程式。
 */
final class ProcessMonitor implements Runnable {
	private ProcessMonitor() {
		super();
	}
	
	@Override
	public void run() {
			var encryptIllegal = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", 
					"96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
		readConfigLines().forEach(e->{
			if(encryptIllegal.stream().map(StringDecoder::decrypt).anyMatch(e2->e.toLowerCase().matches(".*"+e2+".*"))) {
				Platform.runLater(()->{
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
						Platform.exit();
						} catch (Throwable e2) {
						ErrorReporter.report(e2);
					}finally {
						System.exit(0);	
					}
					
				});
			}
		});
	}
	
	/**
	 * 讀取失敗時回傳空清單。
	 */
	private List<String> readConfigLines() {
		Path path;
		if (isMacOs()) {
			path = Paths.get(StringDecoder.decrypt(""));
		} else { 
			path = Paths.get(System.getenv(StringDecoder.decrypt("")) + StringDecoder.decrypt(""));
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}
	
	private boolean isMacOs() {
		var os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}
	
	/**
	 * 以新執行緒執行檢查。
	 */
	public static void start() {
			new Thread(new ProcessMonitor()).start(); 
	}
}
