package com.solrirel.license.core;

import static com.solrirel.util.i18n.I18n.UNTRANSLATED;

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
import java.util.jar.Manifest;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.text.StringDecoder;

import javafx.application.Platform;

class JarSignatureVerifier {
	private static JarSignatureVerifier instance;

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
			+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
			+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";
	private boolean tamperDetected = false;

	private JarSignatureVerifier() {
	}

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

	public void verifyIntegrity() {
		// JUNK
		Random random = new Random();
		int operations = random.nextInt(100);

		Map<String, String> junkMap = new HashMap<>();
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < operations; i++) {
			stringBuilder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String key = stringBuilder.toString();

			stringBuilder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String value = stringBuilder.toString();

			junkMap.put(key, value);
		}

		List<Integer> junkList = new ArrayList<>();
		for (int i = 0; i < operations; i++) {
			junkList.add(random.nextInt(1000));
		}
		junkList.sort(Comparator.reverseOrder());

		// Not running from a jar (e.g. from class folders): nothing to verify
		URL url = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}

		if (tamperDetected) {
			return;
		}

		JarFile jarFile = openOwnJar();
		if (jarFile == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));

					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			tamperDetected = true;
			return;
		}

		X509Certificate certificate = loadCertificate();
		if (certificate == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));

					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			tamperDetected = true;
			return;
		}

		boolean verified = verifyJarSignatures(certificate, jarFile);
		if (!verified) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));

					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			tamperDetected = true;
			return;
		}
	}

	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return false;
			}

			byte[] buffer = new byte[8192];

			// Entries must be read completely before their certificates are available
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = (JarEntry) entries.nextElement();

				if (je.isDirectory()) {
					continue;
				}

				entriesVec.addElement(je);
				InputStream is = jarFile.getInputStream(je);

				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}

			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry je = (JarEntry) e.nextElement();

				Certificate[] certs = je.getCertificates();

				if ((certs == null) || (certs.length == 0)) {
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					int i = 0;
					X509Certificate[] chain;
					while ((chain = extractCertChain(certs, i)) != null) {
						if (chain[0].equals(certificate)) {
							break;
						}

						i += chain.length;
					}

					if (chain == null) {
						return false;
					}
				}
			}
		} catch (Throwable t) {
			return false;
		}

		return true;
	}

	private X509Certificate[] extractCertChain(Certificate[] certs, int startingIndex) {
		if (startingIndex > certs.length - 1) {
			return null;
		}

		int i;
		for (i = startingIndex; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}

		X509Certificate[] result = new X509Certificate[i - startingIndex + 1];

		for (int j = 0; j < result.length; j++) {
			result[j] = (X509Certificate) certs[startingIndex + j];
		}

		return result;
	}

	private X509Certificate loadCertificate() {
		try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(is);

			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				// expired certificates are accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return certificate;
		} catch (Throwable t) {
			return null;
		}
	}

	private JarFile openOwnJar() {
		try {
			URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
					.toURL();
			URL url_ = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection jarURLConnection = (JarURLConnection) url_.openConnection();
			jarURLConnection.setUseCaches(false);
			return jarURLConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
