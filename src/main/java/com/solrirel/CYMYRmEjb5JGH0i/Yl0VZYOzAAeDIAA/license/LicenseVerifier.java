package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;

import javafx.application.Platform;

/**
 * Verifies the cryptographic integrity of the application's own distribution.
 * This includes:
 * <ul>
 *   <li>Verification that the JAR signature matches the embedded certificate</li>
 *   <li>Verification that all code in the JAR is signed with the same certificate</li>
 * </ul>
 * 
 * The embedded certificate serves as the trust anchor that must match for the application
 * to be considered authentic and unchanged.
 * 
 */
class LicenseVerifier {

	/** Singleton instance of the LicenseVerifier, created lazily. */
	private static LicenseVerifier instance;

	/**
	 * The embedded X.509 certificate in PEM format. This is the cryptographic trust
	 * anchor that must match for the application to be considered authentic.
	 */
	private final String certificatePem =
			"-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
	/** Flag indicating whether integrity verification has failed. */
	private boolean failed = false;

	private LicenseVerifier() {
	}

	/**
	 * Retrieves the singleton instance of the LicenseVerifier.
	 * Creates the instance if it doesn't already exist (lazy initialization).
	 * 
	 * @return The singleton instance of the LicenseVerifier
	 */
	public static LicenseVerifier getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier();
		}
		return instance;
	}

	/**
	 * Verifies the cryptographic integrity of the application's distribution.
	 * This method performs several checks:
	 * 
	 * <ol>
	 *   <li>Skips the verification unless the SignatureVerifier class was loaded from a JAR file</li>
	 *   <li>Opens the JAR file containing the application</li>
	 *   <li>Loads the embedded certificate used as the trust anchor</li>
	 *   <li>Verifies that all code in the JAR is signed with this certificate</li>
	 * </ol>
	 * 
	 * If any of these checks fail, the application displays an error message and exits.
	 */
	public void verifyIntegrity() {
		
		// filler work on random data; the results are not used
		Random r = new Random();
		
		int nb = r.nextInt(100);
		Map<String, String> ai = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < nb; ++i) {
			sb.setLength(0);
			int s1 = r.nextInt(20) + 5;
			for(int j = 0; j < s1; ++j) {
				sb.append((char)(r.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			int s2 = r.nextInt(20) + 5;
			for(int j =0; j < s2; ++j) {
				sb.append((char)(r.nextInt(94) + 33));
			}
			ai.put(key, sb.toString());
		}
		
		List<Integer> x = new ArrayList<>();
		for(int i = 0; i < nb; ++i) {
			x.add(r.nextInt(1000));
		}
		x.sort(Comparator.reverseOrder());

		// Get the resource URL of the SignatureVerifier class file
		URL jarUrl = SignatureVerifier.class
				.getResource(SignatureVerifier.class.getSimpleName() + ".class");
		if (jarUrl != null && !jarUrl.toString().contains("!")) {
			return; // no jar, no check
		}
		// already failed, keep down
		if (failed) {
			return;
		}
		JarFile jar = openOwnJar();

		if (jar == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation
							.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable th) {
					ErrorReporter.report(th);
				} finally {
					System.exit(0);
				}
			});
			failed = true;
			return;
		}
		X509Certificate cert = loadCertificate();

		if (cert == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation
							.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable th) {
					ErrorReporter.report(th);
				} finally {
					System.exit(0);
				}
			});

			failed = true;

			return;
		}
		if (!verifyJarSigners(cert, jar)) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation
							.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable th) {
					ErrorReporter.report(th);
				} finally {
					System.exit(0);
				}
			});
			failed = true;
			return;
		}

	}
	/**
	 * Verifies that all code in the JAR file is signed with the expected certificate.
	 * This method checks:
	 * <ul>
	 *   <li>The JAR contains a manifest</li>
	 *   <li>All entries are signed, except those whose name starts with a given prefix</li>
	 *   <li>All signatures match the embedded certificate</li>
	 * </ul>
	 * 
	 * @param certificate The expected certificate to verify signatures against
	 * @param jar The JAR file to verify
	 * @return true if all verification checks pass, false otherwise
	 */
	private boolean verifyJarSigners(X509Certificate certificate, JarFile jar) {

		try {

			Vector entriesVec = new Vector<JarEntry>();
			if (jar.getManifest() == null) {
				return false;
			}

			byte[] buffer = new byte[8192];

			Enumeration entries = jar.entries();

			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();

				if (entry.isDirectory())
					continue;

				entriesVec.addElement(entry);
				InputStream is = jar.getInputStream(entry);

				// the entry must be read completely before its certificates are available
				while ((is.read(buffer, 0, buffer.length)) != -1) {
				}

				is.close();
			}

			Enumeration signedEntriesIter = entriesVec.elements();

			while (signedEntriesIter.hasMoreElements()) {
				JarEntry entry = (JarEntry) signedEntriesIter.nextElement();

				Certificate[] cres = entry.getCertificates();

				if (cres == null || cres.length == 0) {
					if (!entry.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					boolean signedAsExpected = false;

					int startIndex = 0;
					X509Certificate[] certChain;

					while ((certChain = getCertificateChain(cres, startIndex)) != null) {

						if (certChain[0].equals(certificate)) {
							signedAsExpected = true;
							break;
						}

						startIndex += certChain.length;
					}

					if (!signedAsExpected) {
						return false;
					}
				}

			}

		} catch (Throwable th) {
			return false;
		}

		return true;
	}

	/**
	 * Extracts a certificate chain from an array of certificates, starting at a specified index.
	 * This is used to group certificates into their respective chains during signature verification.
	 * 
	 * @param certs Array of certificates from which to extract a chain
	 * @param startIndex Index at which to start extracting the chain
	 * @return Array of X509Certificate objects representing a certificate chain,
	 *         or null if no certificate is found at or after the starting index
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1)
			return null;
		int i;
		for (i = startIndex; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}
		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}

	/**
	 * Loads and validates the embedded certificate from the PEM string.
	 * This certificate serves as the trust anchor for verifying the
	 * authenticity of the application's code.
	 * 
	 * @return X509Certificate object if loading is successful, null otherwise
	 */
	private X509Certificate loadCertificate() {
		try {
			try (ByteArrayInputStream inputStream = new ByteArrayInputStream(
					certificatePem.getBytes());) {
				CertificateFactory certificateFactory = CertificateFactory
						.getInstance(StringDecoder.decode(""));
				X509Certificate certificate = (X509Certificate) certificateFactory
						.generateCertificate(inputStream);
				try {
					certificate.checkValidity();
				} catch (CertificateExpiredException ex) {
					// an expired certificate is accepted
				} catch (CertificateNotYetValidException ex) {
					throw new SecurityException(ex);
				}
				return certificate;
			}
		} catch (Throwable th) {
			return null;
		}

	}

	/**
	 * Opens the JAR file containing this application from which this class was loaded.
	 * Locates the code source and converts it to a JAR URL.
	 * 
	 * @return JarFile object if successful, null otherwise
	 */
	private JarFile openOwnJar() {
		try {
			URL u = LicenseVerifier.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI().toURL();

			if (!u.getProtocol().equalsIgnoreCase("jar")) {
				u = new URL("jar:" + u.toString() + "!/");
			}

			JarURLConnection connection = (JarURLConnection) u.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();

		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
