package com.solrirel.licensecheck2;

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

import javafx.application.Platform;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

class IntegrityChecker {
	private static IntegrityChecker INSTANCE;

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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	private boolean tamperDetected = false;

	private IntegrityChecker() {
	}

	public static IntegrityChecker getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IntegrityChecker();
		}
		return INSTANCE;
	}

	public void performIntegrityCheck() {
		// Random data that is built and then discarded.
		Random random = new Random();
		int mapSize = random.nextInt(100);
		Map<String, String> map = new HashMap<>();
		StringBuilder strigbuilder = new StringBuilder();
		for (int i = 0; i < mapSize; i++) {
			strigbuilder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				strigbuilder.append((char) (random.nextInt(94) + 33));
			}
			String key = strigbuilder.toString();
			strigbuilder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				strigbuilder.append((char) (random.nextInt(94) + 33));
			}
			String value = strigbuilder.toString();
			map.put(key, value);
		}

		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < mapSize; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		// Only check when running from inside a jar.
		URL ownUrl = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if (ownUrl == null || ownUrl.toString().contains("!")) {
			if (tamperDetected) {
				return;
			}
			JarFile jarFile = openOwnJarFile();
			if (jarFile == null) {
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
				tamperDetected = true;
				return;
			}

			X509Certificate certificate = loadEmbeddedCertificate();
			if (certificate == null) {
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
				tamperDetected = true;
				return;
			}

			if (!verifyJarSigners(certificate, jarFile)) {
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
				tamperDetected = true;
				return;
			}
		}
	}

	/**
	 * Validates the signature of each entry in the jar file.
	 * 
	 * @param expectedCertificate the certificate every signed entry must carry
	 * @param jar the jar file to check
	 * @return true if all entries are signed as expected
	 */
	private boolean verifyJarSigners(X509Certificate expectedCertificate, JarFile jar) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			// Ensure the jar file is signed.
			if (jar.getManifest() == null) {
				return false;
			}

			// Ensure all the entries' signatures verify correctly
			byte[] buffer = new byte[8192];

			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();

				// Skip directories.
				if (je.isDirectory()) {
					continue;
				}
				entriesVec.addElement(je);
				InputStream is = jar.getInputStream(je);

				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// Don't care.
				}
				is.close();
			}

			// Make sure all entries' signers match our certificate
			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();

				Certificate[] certs = je.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false; // not signed
					}
				} else {
					// Check whether the file is signed by the expected signer.
					// The jar may be signed by multiple signers.
					// See if one of the signers is 'us'.
					boolean signedAsExpected = false;

					int exportedCertChainIndex = 0;
					X509Certificate[] certChain;
					while ((certChain = extractCertChain(certs, exportedCertChainIndex)) != null) {

						if (certChain[0].equals(expectedCertificate)) {
							signedAsExpected = true;
							break;
						}
						exportedCertChainIndex += certChain.length;
					}
					if (!signedAsExpected) {
						return false; // not signed the expected signer(s)
					}
				}
			}
			return true;
		} catch (Throwable e) {

		}
		return false;
	}

	/**
	 * Extract the signers certificate chain
	 * 
	 * @param certs the certificates of an entry
	 * @param startIndex the index the chain starts at
	 * @return the certificate chain, or null if startIndex is past the end
	 */
	private X509Certificate[] extractCertChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1) {
			return null;
		}
		int i = startIndex;
		// Keep going until the next certificate is not the
		// issuer of this certificate.
		while (i < certs.length - 1 && ((X509Certificate) certs[i + 1]).getSubjectDN()
				.equals(((X509Certificate) certs[i]).getIssuerDN())) {
			i++;
		}

		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];

		for (i = 0; i < certChainSize; i++) {
			ret[i] = (X509Certificate) certs[startIndex + i];
		}
		return ret;
	}

	private X509Certificate loadEmbeddedCertificate() {
		try (ByteArrayInputStream certInputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(certInputStream);

			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException expired) {
			} catch (CertificateNotYetValidException tooEarly) {
				throw new SecurityException(tooEarly);
			}
			return certificate;
		} catch (Throwable e) {
		}
		return null;
	}

	private JarFile openOwnJarFile() {
		try {
			URL jarURL = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!"jar".equalsIgnoreCase(jarURL.getProtocol())) {
				jarURL = new URL("jar:" + jarURL.toString() + "!/");
			}
			JarURLConnection jarConnection = (JarURLConnection) jarURL.openConnection();
			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
		}
		return null;
	}
}
