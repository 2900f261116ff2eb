package com.solrirel.integrity.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.core.text.StringDecoder;
import com.solrirel.reporting.ErrorReporter;
import com.solrirel.licensing.DialogHost;

@RuntimeMarker
class AppEntry {

	private static AppEntry instance;
	private final int retryLimit = 14;
	static final String certificatePem = """
			-----BEGIN CERTIFICATE-----
			MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
			BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
			a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
			MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
			b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
			hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
			xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
			tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
			yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
			N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
			bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
			HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
			ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
			aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
			pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
			vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
			OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
			NYJ8EG11aR0u2aAH0H82eyLdfTQ=
			-----END CERTIFICATE-----
			""";
	private boolean verificationPassed = false;

	private boolean checkDone = false;

	public static AppEntry getInstance() {
		if (instance == null) {
			instance = new AppEntry();
		}
		return instance;
	}

	private AppEntry() {
	}

	public void checkLicense(Runnable task) {
		Random rand = new Random();
		int size = rand.nextInt(retryLimit); // fewer than 14 entries
		Map<String, String> myMap = new HashMap<>();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < size; i++) {
			stringBuilder.setLength(0);
			int keyLength = rand.nextInt(20) + 5; // Key length between 5 and 24
			for (int j = 0; j < keyLength; j++) {
				// Generate random printable character (ASCII 33-126)
				char randomChar = (char) (rand.nextInt(94) + 33);
				stringBuilder.append(randomChar);
			}
			String key = stringBuilder.toString();

			stringBuilder.setLength(0);
			int valueLength = rand.nextInt(20) + 5; // Value length between 5 and 24
			for (int j = 0; j < valueLength; j++) {
				// Generate random printable character (ASCII 33-126)
				char randomChar = (char) (rand.nextInt(94) + 33);
				stringBuilder.append(randomChar);
			}
			String value = stringBuilder.toString();

			myMap.put(key, value);
		}

		List<Integer> integerList = new ArrayList<>();
		// Populate the list with random numbers
		for (int i = 0; i < size; i++) {
			int randomNumber = rand.nextInt(1000); // Generates a random number between 0-999
			integerList.add(randomNumber);
		}
		// Sort the list in descending order
		integerList.sort(Comparator.reverseOrder());

		URL classResource = AppEntry.class.getResource(AppEntry.class.getSimpleName() + ".class");
		if (classResource != null && !classResource.toString().contains("!")) {
			// the class is not loaded from a jar - skip the check
			return;
		}

		if (checkDone) {
			if (!verificationPassed) {
				task.run();
			}
		} else {

			final JarFile file = openCurrentJar();
			if (file != null) {
				try {
					// read the cert chain and find the cert among the entries
					if (!verifyJarSignatures(loadCertificate(), file)) {
						throw new SecurityException();
					}

					verificationPassed = true;
				} catch (ExpiredCertificateException e) {
					if (e.getDaysSinceExpiry() < retryLimit) {
						// shortly after the certificate expired only a warning is shown
						DialogHost.Dialogs
								.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + retryLimit
										+ StringDecoder.decode("")));
					} else {
						DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
						try {
							Platform.exit();
						} catch (Throwable e1) {
							ErrorReporter.reportError(e1);
						} finally {
							System.exit(0);
						}
					}
				} catch (Throwable e) {
					if (task != null) {
						task.run();
					} else {
						DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
						try {
							Platform.exit();
						} catch (Throwable e1) {
							ErrorReporter.reportError(e1);
						} finally {
							System.exit(0);
						}
					}
				} finally {
					checkDone = true;
				}
			} else {
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.reportError(e1);
				} finally {
					System.exit(0);
				}
				verificationPassed = false;
			}
		}
	}

	private boolean verifyJarSignatures(X509Certificate chain, JarFile file) throws IOException {

		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		if (file.getManifest() == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = file.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);

			InputStream is = file.getInputStream(je);
			while (is.read(buffer, 0, buffer.length) != -1) {
				// we just read. this will throw a SecurityException
				// if a signature/digest check fails.
			}
			is.close();
		}

		// Get an enumeration of the collected jar entries.
		Enumeration<JarEntry> entriesIterator = entriesVec.elements();
		while (entriesIterator.hasMoreElements()) {
			JarEntry entry = (JarEntry) entriesIterator.nextElement();
			Certificate[] certs = entry.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!entry.getName().startsWith(StringDecoder.decode(""))) {
					// unsigned entries are only allowed below the exempt prefix
					throw new SecurityException();
				}
			} else {
				// check whether one of the entry's chains starts with the expected cert
				boolean validCertPresent = false;
				for (int i = 0;; i = i + 1) {
					X509Certificate[] chain1 = getCertificateChain(certs, i);
					if (chain1 == null) {
						break;
					}

					i = i + chain1.length - 1;
					if (chain1[0].equals(chain)) {
						validCertPresent = true;
						break;
					}
				}
				if (!validCertPresent) {
					throw new SecurityException();
				}

			}
		}
		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}
		int endIndex = i;

		// Find the end index of the current certificate chain
		while (endIndex < certs.length - 1) {
			X509Certificate subject = (X509Certificate) certs[endIndex + 1];
			X509Certificate issuer = (X509Certificate) certs[endIndex];
			if (!subject.getSubjectDN().equals(issuer.getIssuerDN())) {
				break;
			}
			endIndex++;
		}

		int subChainLength = endIndex - i + 1; // Length of the sub-chain from index i to endIndex
		X509Certificate[] chain = new X509Certificate[subChainLength];

		// Populate the chain array
		for (int j = 0; j < chain.length; j++) {
			chain[j] = (X509Certificate) certs[i + j];
		}

		return chain;
	}

	@lombok.AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysSinceExpiry() {
			LocalDate expiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiry, LocalDate.now());
		}
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate chain;
		try (final var bais = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate caCert = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode(""))
					.generateCertificate(bais);
			try {
				caCert.checkValidity();
				chain = caCert;
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(caCert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
		return chain;
	}

	private JarFile openCurrentJar() {
		try {
			URL location = AppEntry.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarURL;
			if (!location.getProtocol().equalsIgnoreCase("jar")) {
				jarURL = new URL("jar:" + location.toString() + "!/");
			} else {
				jarURL = location;
			}
			JarURLConnection jarConnection = (JarURLConnection) jarURL.openConnection();
			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
