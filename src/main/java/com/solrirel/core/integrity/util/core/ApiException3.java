package com.solrirel.core.integrity.util.core;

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

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.resources.util.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class ApiException3 {

	private static ApiException3 instance;
	private boolean checked = false;

	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
			+ "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
			+ "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
			+ "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
			+ "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
			+ "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
			+ "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
			+ "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
			+ "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
			+ "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
			+ "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
			+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
			+ "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
			+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
			+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n" + "";

	private ApiException3() {
	}

	public static ApiException3 getInstance() {
		if (instance == null) {
			instance = new ApiException3();
		}

		return instance;
	}

	public void runIntegrityCheck() {
		// Filler work; the results are not used
		Random random = new Random();
		int randomSize = random.nextInt(100);

		Map<String, String> map = new HashMap<>();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < randomSize; i++) {
			stringBuilder.setLength(0); 
			int keySize = random.nextInt(20) + 5;
			for (int j = 0; j < keySize; j++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String key = stringBuilder.toString();

			stringBuilder.setLength(0);
			int valueSize = random.nextInt(20) + 5;
			for (int k = 0; k < valueSize; k++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String value = stringBuilder.toString();

			map.put(key, value);
		}

		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < randomSize; i++) {
			list.add(random.nextInt(1000)); 
		}
		list.sort(Comparator.reverseOrder()); 

		// Only check when the classes are loaded from a JAR
		URL url = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
		if (url == null || url.toString().contains("!")) {
			if (!checked) {
				// Stop program if certificate could not been verified
				JarFile jarFile = this.openOwnJarFile();
				if (jarFile == null) {
					// Could not locate executable where CertificateVerifier is running from
					Platform.runLater(() -> {
						try {
							Dialogs.showWarning(Translation
									.UNTRANSLATED(StringDecoder.decode("")));
							Platform.exit();
						} catch (Throwable t) {
							ErrorReporter.report(t);
						} finally {
							System.exit(0);
						}
					});
					checked = true;
					return;
				}

				// Load certificate
				X509Certificate certificate = this.loadEmbeddedCertificate();
				if (certificate == null) {
					// Could not load certificate
					Platform.runLater(() -> {
						try {
							Dialogs.showWarning(Translation
									.UNTRANSLATED(StringDecoder.decode("")));
							Platform.exit();
						} catch (Throwable t) {
							ErrorReporter.report(t);
						} finally {
							System.exit(0);
						}
					});
					checked = true;
					return;
				}

				// Verify signatures
				if (!this.verifyJarSignatures(certificate, jarFile)) {
					// Certificate could not been verified
					Platform.runLater(() -> {
						try {
							Dialogs.showWarning(Translation
									.UNTRANSLATED(StringDecoder.decode("")));
							Platform.exit();
						} catch (Throwable t) {
							ErrorReporter.report(t);
						} finally {
							System.exit(0);
						}
					});
					checked = true;
					return;
				}
			}
		}

	}

	/**
	 * Verifies all signatures of a JarFile against the given certificate.
	 */
	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) {
		try {
			// Read all entries of the JAR file to "activate" signatures.
			// This will fail if verification is failing on the way, e.g. when certificate
			// is invalid or there are signer errors.
			Vector<JarEntry> entriesVec = new Vector<>();
			if (jarFile.getManifest() == null) {
				return false;
			}

			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				if (je.isDirectory()) {
					continue;
				}
				entriesVec.addElement(je);
				InputStream in = jarFile.getInputStream(je);
				int bytesRead;
				while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
					// Deliberately empty
				}
				in.close();
			}

			// Check all entry certificates
			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				Certificate[] certs = entry.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (!entry.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					boolean validSignatureCheckedOK = false;
					// Check subcertificates
					X509Certificate[] xCerts;
					int off = 0;
					while ((xCerts = this.extractCertChain(certs, off)) != null) {
						off += xCerts.length;
						if (xCerts[0].equals(certificate)) {
							validSignatureCheckedOK = true;
							break;
						}
					}
					if (!validSignatureCheckedOK) {
						return false;
					}
				}
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Extracts the certificate chain starting at a start position of a given
	 * certificate array.
	 */
	private X509Certificate[] extractCertChain(Certificate[] certificates, int start) {
		if (start > certificates.length - 1) {
			return null;
		}
		int i;
		for (i = start; i < certificates.length - 1; i++) {
			if (!((X509Certificate) certificates[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certificates[i]).getIssuerDN())) {
				break;
			}
		}
		X509Certificate[] ret = new X509Certificate[i - start + 1];
		for (int k = 0; k < ret.length; k++) {
			ret[k] = (X509Certificate) certificates[start + k];
		}
		return ret;
	}

	/**
	 * Loads the embedded certificate from its PEM representation.
	 * 
	 * @return The embedded X509Certificate, or null if it could not be loaded
	 */
	private X509Certificate loadEmbeddedCertificate() {
		try (ByteArrayInputStream certBais = new ByteArrayInputStream((certificatePem).getBytes());) {
			X509Certificate cert = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode("")).generateCertificate(certBais);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// Do not stop the application if certificate is expired
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Opens the own jarFile.
	 */
	private JarFile openOwnJarFile() {
		try {
			URL url = ApiException3.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			final JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
