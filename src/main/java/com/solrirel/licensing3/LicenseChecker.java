package com.solrirel.licensing3;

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
import java.util.jar.Manifest;

import javafx.application.Platform;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.license4.Messages;
import com.solrirel.licensing9.annotations.Sensitive;
import com.solrirel.licensing9.strings.StringDecoder;

import lombok.AllArgsConstructor;

@Sensitive
class LicenseChecker {
	private static LicenseChecker instance;

	private final int gracePeriodDays = 14;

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

	private boolean checkDone = false;
	private boolean licensed = false;

	private LicenseChecker() {
	}

	public static LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	public void verifyLicense(final Runnable runnable) {
		// // obfuscation
		Random rand = new Random();
		int count = rand.nextInt(14);
		// Create a dummy HashMap with random strings
		Map<String, Object> dummyMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int keyLength = rand.nextInt(20) + 5; // Random key length between 5 and 24
			int keyIndex = 0;
			while (keyIndex < keyLength) {
				sb.append((char) (rand.nextInt(94) + 33)); // Random ASCII characters from '!' to '~'
				keyIndex++;
			}
			String key = sb.toString();
			sb.setLength(0);
			int valueLength = rand.nextInt(20) + 5; // Random value length between 5 and 24
			int valueIndex = 0;
			while (valueIndex < valueLength) {
				sb.append((char) (rand.nextInt(94) + 33)); // Random ASCII characters from '!' to '~'
				valueIndex++;
			}
			dummyMap.put(key, sb.toString());
		}
		// Create a dummy ArrayList with random integers
		List<Integer> dummyList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			dummyList.add(rand.nextInt(1000)); // Random integers
		}

		// Example of a dummy operation (not used in real logic)
		dummyList.sort(Comparator.reverseOrder()); // Sorts the dummy list in reverse
													// order
		// end obfuscation

		// if the application is not running from a jar, skip the rest
		URL resourceURL = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
		if (resourceURL != null) {
			String resource = resourceURL.toString();
			if (!resource.contains("!")) {
				return;
			}
		}
		if (!checkDone) {
			JarFile jarFile = getOwnJarFile();
			if (jarFile == null) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
				licensed = false;
				return;
			}

			try {
				X509Certificate certificate = loadCertificate();
				verifyJarSignatures(certificate, jarFile);
				licensed = true;
			} catch (ExpiredCertificateException ee) {
				if (ee.getDaysSinceExpiry() < gracePeriodDays) {
					DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
							StringDecoder.decrypt("")
									+ gracePeriodDays
									+ StringDecoder.decrypt("")));
				} else {
					DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
							StringDecoder.decrypt("")));
					try {
						Platform.exit();
					} catch (Throwable exc) {
						ErrorReporter.report(exc);
					} finally {
						System.exit(0);
					}
				}
			} catch (Throwable t) {
				if (runnable != null) {
					runnable.run();
				} else {
					DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
							StringDecoder.decrypt("")));
					try {
						Platform.exit();
					} catch (Throwable exc) {
						ErrorReporter.report(exc);
					} finally {
						System.exit(0);
					}
				}
			} finally {
				checkDone = true;
			}
		} else if (!licensed) {
			runnable.run();
		}
	}

	/**
	 * Verify the JAR signatures
	 *
	 * @param expectedCertificate The certificate we expect
	 * @param jarFile             The jar JarFile to check
	 * @throws IOException
	 */
	private boolean verifyJarSignatures(X509Certificate expectedCertificate, JarFile jarFile) throws IOException {
		Manifest manifest = jarFile.getManifest();
		if (manifest == null) {
			return false;
		}
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];

		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = (JarEntry) entries.nextElement();
			if (entry.isDirectory()) {
				continue;
			}
			entriesVec.addElement(entry);
			InputStream is = jarFile.getInputStream(entry);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		Enumeration<JarEntry> en = entriesVec.elements();
		while (en.hasMoreElements()) {
			JarEntry entry = en.nextElement();
			Certificate[] certificates = entry.getCertificates();

			if (certificates == null || certificates.length == 0) {
				// Entries without certificates are only allowed under the expected prefix
				if (!entry.getName().startsWith(StringDecoder.decrypt(""))) {
					throw new java.lang.SecurityException();
				}
			} else {
				boolean found = false;
				for (int i = 0; i < certificates.length;) {
					// The Array returned is in the order they appear in the
					// signed jar
					X509Certificate[] certChain = getCertificateChain(certificates, i);
					if (certChain == null) {
						break;
					}
					i = i + certChain.length;
					if (certChain[0].equals(expectedCertificate)) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new java.lang.SecurityException();
				}
			}
		}
		return true;
	}

	/**
	 * Returns an array with the biggest possible chain beginning at index
	 *
	 * @param certs Ordered certificate array
	 * @param index Starting point
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs, int index) {
		if (index > (certs.length - 1)) {
			return null;
		}
		// Loop over subject/issuer pairs to find a chain.
		// This might not be possible if the entry references several chains.
		int i = index;
		while ((i < (certs.length - 1)) && (((X509Certificate) certs[i + 1]).getSubjectDN()
				.equals(((X509Certificate) certs[i]).getIssuerDN()))) {
			i++;
		}
		int n = i - index + 1;
		X509Certificate[] certChain = new X509Certificate[n];

		for (int k = 0; k < n; k++) {
			certChain[k] = (X509Certificate) certs[index + k];
		}
		return certChain;
	}

	/**
	 * Get our embedded certificate by parsing the PEM
	 *
	 * @return The embedded certificate
	 * @throws CertificateException
	 * @throws ExpiredCertificateException
	 * @throws IOException
	 */
	private X509Certificate loadCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory certFactory = CertificateFactory
					.getInstance(StringDecoder.decrypt(""));
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certStream);
			try {
				cert.checkValidity(); // Check if the certificate is currently valid
				return cert;
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}

	/**
	 * Return the Jar JarFile
	 *
	 * @return Jar JarFile if we were deployed from a Jar
	 */
	private JarFile getOwnJarFile() {
		try {
			// Get the location where the class is code source is located
			URL jarUrl = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			// Craft the Jar URL that we want to talk to
			URL url = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			// Get the JarFile
			conn.setUseCaches(false);
			JarFile ownJarFile = conn.getJarFile();
			return ownJarFile;
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysSinceExpiry() {
			// Convert the Date to LocalDate
			LocalDate localDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			// Calculate the number of days until today
			return ChronoUnit.DAYS.between(localDate, LocalDate.now());
		}
	}

}
