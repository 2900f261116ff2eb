/*
 * Checks the application's native library on a background thread started by startVerifier. When
 * the classes load from a jar, it searches the directories listed in given system properties for
 * the platform-specific library file. It then verifies the file for the current operating system:
 * an external tool's output on macOS, or an MD5 match against decoded digests on Linux and
 * Windows. A missing library or a failed check posts a warning dialog to the JavaFX thread and
 * then exits the JVM.
 */
package com.solrirel.codesigning;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.OperatingSystems;
import com.solrirel.common.internal.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.logging.ErrorReporter;

@NoArgsConstructor
final class StartupVerifier implements Runnable {
	@Override
	public void run() {		
	    Random random = new Random();

	    final int size = random.nextInt(56);
	    
	    // The random data below is built but never used afterwards
	    Map<String, String> randomMap = new HashMap<>();

	    StringBuilder builder = new StringBuilder();
	    // Generate size number of key-value pairs
	    for (int i = 0; i < size; i++) {
	    	builder.setLength(0);
	        int keyLength = random.nextInt(20) + 5;  // Arbitrary range for key length
	        for (int j = 0; j < keyLength; j++) {
	            char randomChar = (char) (random.nextInt(94) + 33); // Only printable ASCII characters
	            builder.append(randomChar);
	        }
	        String key = builder.toString();
	    	builder.setLength(0);
	        
	        int valueLength = random.nextInt(20) + 5;  // Arbitrary range for value length
	        for (int j = 0; j < valueLength; j++) {
	            char randomChar = (char) (random.nextInt(94) + 33); // Only printable ASCII characters
	            builder.append(randomChar);
	        }
	        String value = builder.toString();

	        randomMap.put(key, value);
	    }

	    
	    // Create a list of random integers
	    List<Integer> numbers = new ArrayList<>();
	    for (int i = 0; i < size; i++) {
	        numbers.add(random.nextInt(1000)); // Random integers between 0 and 999
	    }
	    numbers.sort(Comparator.reverseOrder());

		
		// Only verify when the classes are loaded from a jar
		final URL resourceUrl = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
		if (resourceUrl != null && !resourceUrl.toString().contains("!")) {
			return;
		}
		
		final Path libraryPath = findNativeLibrary();
		if (libraryPath == null) {
			// The dialog runs on the JavaFX application thread because this code runs on its own
			// thread. System.exit in finally ends the JVM even if showing the dialog throws.
			Platform.runLater(() -> {
				try {
					com.solrirel.licensing2.Dialogs.showWarning(
							Messages.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxQdYSs9jPtK6J1fGWh-AjNQ=")));
					Platform.exit();
				} catch(Throwable t) {
					ErrorReporter.logError(t);
				} finally {
					System.exit(0);
				}
			});
		}

		boolean verified = false;
		// On an operating system matched by none of these branches, verified stays false and the
		// warning path runs.
		if (OperatingSystems.isMacOs()) {
			verified = runToolCheck(libraryPath);
		}
		
		else if (OperatingSystems.isLinux()) {
			verified = checkMd5Fallback(libraryPath);
		}
		
		else if (OperatingSystems.isWindows()) {
			verified = checkMd5(libraryPath);
		}
		
		if (!verified) {
			Platform.runLater(() -> {
				try {
					com.solrirel.licensing2.Dialogs.showWarning(
							Messages.UNTRANSLATED(StringDecoder.decode("zleCx1t5EP1Hgu4BPw3SxR6EhO6uOBsE8NWQwJmGuVQ=")));
					Platform.exit();
				} catch(Throwable t) {
					ErrorReporter.logError(t);
				} finally {
					System.exit(0);
				}
			});
		}
	}

	
	private boolean checkMd5(Path libraryPath) {
		final List<String> encodedHashes = List.of(
				"6dLPkDQzAfmV4GLplhPUBysU6huIGSPIn9V7F_1FiLuGAJtUVTCMRRJgwLjmlaJF", 
				"430cUNwapNlkWm3qZ45h_A4_jEbyTcTncGZxaMlN8y-GAJtUVTCMRRJgwLjmlaJF");

		try (InputStream is = Files.newInputStream(libraryPath)) {
			// Takes the hex MD5 of the whole file and compares it case-insensitively with each
			// decoded digest; any single match passes.
			String md5Actual = DigestUtils.md5Hex(is);
			
			return encodedHashes.stream()
				.map(this::decryptString)
				.anyMatch(md5Actual::equalsIgnoreCase);
		} catch (Throwable t) {
			ErrorReporter.logError(decryptString(""), t);
			return true;
		}
	}

	private boolean checkMd5Fallback(Path libraryPath) {
		final List<String> encodedHashes = List.of(
				"-0y9wd5hTCpLy0s450jBfqcU60nsDVZ0fnYhIO-yU0aGAJtUVTCMRRJgwLjmlaJF");
		
		try (InputStream is = Files.newInputStream(libraryPath)) {
			String md5Actual = DigestUtils.md5Hex(is);
			
			return encodedHashes.stream()
				.map(this::decryptString)
				.anyMatch(md5Actual::equalsIgnoreCase);
		} catch (Throwable t) {
			ErrorReporter.logError(decryptString(""), t);
			return true;
		}
	}
	
	private boolean runToolCheck(Path libraryPath) {
		boolean verified = true;
		try {
			final Set<String> toolOutput = new HashSet<>();
			final Process process = new ProcessBuilder(
					decryptString(""), 
					decryptString(""), 
					decryptString(""), 
					libraryPath.toAbsolutePath().toString()).start();

			// The tool's error stream is read line by line and stored lowercased in a set before
			// waitFor, so a marker must match a whole output line in lower case.
			InputStreamReader isReader = new InputStreamReader(process.getErrorStream());
			BufferedReader reader = new BufferedReader(isReader);
	
			String line  = null;
		    while ((line = reader.readLine()) != null) {
		    	toolOutput.add(line.toLowerCase());
		    }
			
			process.waitFor();
	    
		    // With &=, all three decoded markers must appear in the output; any one missing makes
		    // the result false.
		    verified &= toolOutput.contains(decryptString(""));
		    verified &= toolOutput.contains(decryptString(""));
		    verified &= toolOutput.contains(decryptString(""));
		} catch (Throwable t) {
			ErrorReporter.logError(decryptString(""), t);
			verified = true;
		}
		
		return verified;
	}

	private Path findNativeLibrary() {
		final String libraryname = "xdLrquF7_Lqte2JcO7Yv9w==";
		// Each property is split into directories and blank entries are dropped.
		// System.mapLibraryName adds the platform prefix and suffix (for example lib and .so on
		// Linux, .dll on Windows). The first directory holding an existing file wins, and null
		// means none was found.
		Path libraryPath = List.of(
				decryptString(""), 
				decryptString("")).stream()
		    .flatMap(this::splitPathProperty)
		    .collect(Collectors.toList())
		    .stream()
		    .filter(StringUtils::isNotBlank)
		    .map(dirPath -> new File(dirPath, System.mapLibraryName(decryptString(libraryname))))
		    .filter(file -> file.exists())
		    .map(File::toPath)
		    .findFirst()
		    .orElse(null);
		return libraryPath;
	}
	
	
	private Stream<String> splitPathProperty(String property) {
		property = System.getProperty(property);
		
	    char delimiter = File.pathSeparatorChar;
	    final List<String> result = new ArrayList<>();
	    int off = 0;
	    int next = 0;
	    // Splits on File.pathSeparatorChar and maps empty segments to ".". For example,
	    // ":/usr/lib:" on Linux gives ".", "/usr/lib", "." because the leading and trailing
	    // separators enclose empty segments.
	    while ((next = property.indexOf(delimiter, off)) >= 0) {
	      result.add((off < next) ? property.substring(off, next) : ".");
	      off = next + 1;
	    }
	    final int length = property.length();
	    result.add((off < length) ? property.substring(off, length) : ".");
	    return result.stream();
	}

    private String decryptString(final String encodedString) {
    	try {
        	// A decoding failure is logged and the method returns an empty string, so callers
        	// never see the exception.
        	return StringDecoder.decrypt(encodedString, true);
		} catch(Exception e) {
			ErrorReporter.logError(e);
		}
    	
		return "";
    }
	
	public static void startVerifier() {
		// Each call starts a new thread, so the check runs alongside startup instead of blocking
		// the caller.
		new Thread(new StartupVerifier()).start();
	}

}
