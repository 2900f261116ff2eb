package com.solrirel.crypto;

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

import com.solrirel.license4.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

class JarSignatureVerifier {

	private static JarSignatureVerifier instance = null;

	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	private boolean verificationFailed = false;

	private JarSignatureVerifier() {
	}

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

	public void runIntegrityCheck() {

		Random random = new Random();

		final int entryCount = random.nextInt(100);
		final Map<String, String> map = new HashMap<>();
		final StringBuilder stringBuilder = new StringBuilder();

		for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
			stringBuilder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int k = 0; k < keyLength; k++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String key = stringBuilder.toString();
			stringBuilder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int v = 0; v < valueLength; v++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			map.put(key, stringBuilder.toString());
		}

		final List<Integer> list = new ArrayList<>();
		for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		// Only verify when the classes are loaded from a jar (or the location is unknown)
		final URL resource = ResourceProbe.class.getResource(ResourceProbe.class.getSimpleName() + ".class");
		if (resource == null || resource.toString().contains("!")) {

			if (verificationFailed) {
				return;
			}

			final JarFile jarFile = openOwnJar();
			if (jarFile == null) {
				Platform.runLater(() -> {
					try {
						Dialogs
								.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable throwable) {
						ErrorReporter.report(throwable);
					} finally {
						System.exit(0);
					}
				});
				verificationFailed = true;
				return;
			}

			final X509Certificate certificate = loadCertificate();
			if (certificate == null) {
				Platform.runLater(() -> {
					try {
						Dialogs
								.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable throwable) {
						ErrorReporter.report(throwable);
					} finally {
						System.exit(0);
					}
				});
				verificationFailed = true;
				return;
			}

			if (!verifyJarSignatures(certificate, jarFile)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages
								.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable throwable) {
						ErrorReporter.report(throwable);
					} finally {
						System.exit(0);
					}
				});
				verificationFailed = true;
				return;
			}
		}
	}

	/**
	 * Verifies the digital signatures if available. Returns true if ok. Returns
	 * false if none or invalid signature is detected.
	 */

	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) {
		try {
			final Vector<JarEntry> entriesVec = new Vector<>();

			if (jarFile.getManifest() == null) {
				return false;
			}

			final byte[] buffer = new byte[8192];

			final Enumeration<JarEntry> enumeration = jarFile.entries();

			while (enumeration.hasMoreElements()) {
				final JarEntry jarEntry = enumeration.nextElement();

				if (jarEntry.isDirectory()) {
					continue;
				}

				entriesVec.addElement(jarEntry);
				final InputStream inputStream = jarFile.getInputStream(jarEntry);

				int n;

				while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
				}

				inputStream.close();
			}

			final Enumeration<JarEntry> elements = entriesVec.elements();

			while (elements.hasMoreElements()) {

				final JarEntry jarEntry = elements.nextElement();
				final Certificate[] certificates = jarEntry.getCertificates();

				if (certificates == null || certificates.length == 0) {

					if ((jarEntry.getName().startsWith(StringDecoder.decode(""))
							== false)) {
						return false;
					}

				} else {
					boolean signValid = false;
					X509Certificate[] cp;
					for (int i = 0; (cp = getCertificateChain(certificates, i)) != null; i += cp.length) {
						if (cp[0].equals(certificate)) {
							signValid = true;
							break;
						}
					}

					if (signValid == false) {
						return false;
					}
				}
			}
			return true;
		} catch (Throwable throwable) {
			return false;
		}
	}

	/**
	 * Extracts a certificate chain from a entry's signer array, starting at the
	 * specified index.
	 */

	private X509Certificate[] getCertificateChain(final Certificate[] entrySigners, final int first) {
		if (first > entrySigners.length - 1) {
			return null;
		}

		int i;

		for (i = first; i < entrySigners.length - 1; i++) {
			if (!((X509Certificate) entrySigners[i + 1]).getSubjectDN()
					.equals(((X509Certificate) entrySigners[i]).getIssuerDN())) {
				break;
			}
		}

		final int certChainSize = i - first + 1;
		final X509Certificate[] ret = new X509Certificate[certChainSize];

		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) entrySigners[first + j];
		}
		return ret;
	}

	private X509Certificate loadCertificate() {
		try {
			try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					certificatePem.getBytes())) {
				final CertificateFactory cf = CertificateFactory
						.getInstance(StringDecoder.decode(""));
				final X509Certificate certificate = (X509Certificate) cf
						.generateCertificate(byteArrayInputStream);
				// an expired certificate is still accepted, a not yet valid one is not
				try {
					certificate.checkValidity();
				} catch (CertificateExpiredException expired) {

				} catch (CertificateNotYetValidException nv) {
					throw new SecurityException(nv);
				}
				return certificate;
			}
		} catch (Throwable throwable) {
			return null;
		}
	}

	private JarFile openOwnJar() {
		try {
			URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			url = (url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/"));
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException exc) {
			return null;
		}
	}

}
