package com.solrirel.license8;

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
import com.solrirel.licensing2.Dialogs;
import com.solrirel.text.encoding.StringDecoder;
import com.solrirel.licensing9.Translation;

import javafx.application.Platform;

// Checks that the running JAR is signed with the embedded certificate and
// terminates the application otherwise
class LicenseVerifier {

	private static LicenseVerifier instance;

	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
			"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" +
			"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" +
			"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" +
			"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" +
			"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" +
			"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" +
			"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" +
			"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" +
			"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" +
			"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" +
			"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" +
			"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" +
			"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" +
			"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" +
			"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" +
			"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" +
			"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" +
			"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" +
			"-----END CERTIFICATE-----\n";

	// Ensure alert is reported only once
	private boolean violationReported = false;

	private LicenseVerifier() {
	}

	public static LicenseVerifier getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier();
		}
		return instance;
	}

	public void verifyIntegrity() {

		Random random = new Random();
		int iterations = random.nextInt(100);

		// Fill a map and a list with random data that is not used afterwards
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iterations; i++) {
			sb.setLength(0);
			int nonsenseLength = 5 + random.nextInt(20);
			for (int j = 0; j < nonsenseLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}

			String randomStr1 = sb.toString();

			sb.setLength(0);
			nonsenseLength = 5 + random.nextInt(20);
			for (int j = 0; j < nonsenseLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String randomStr2 = sb.toString();
			map.put(randomStr1, randomStr2);
		}

		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < iterations; i++) {
			int randomNumber = random.nextInt(1000);
			list.add(randomNumber);
		}

		list.sort(Comparator.reverseOrder());

		// Skip the check when the classes are not loaded from a JAR
		URL licVer2ClassLocation = LicenseVerifier2.class
				.getResource(LicenseVerifier2.class.getSimpleName() + ".class");
		if (licVer2ClassLocation != null && !licVer2ClassLocation.toString().contains("!")) {
			return;
		}

		if (violationReported) {
			return;
		}

		JarFile lvJar = openCodeSourceJar();

		if (lvJar == null) {
			// Ensure the method is only called on the JFX GUI thread
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			});
			violationReported = true;
			return;
		}

		X509Certificate certificate = loadEmbeddedCertificate();
		if (certificate == null) {
			// Ensure the method is only called on the JFX GUI thread
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			});
			violationReported = true;
			return;
		}

		if (!verifyJarSignature(certificate, lvJar)) {
			// Ensure the method is only called on the JFX GUI thread
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			});
			violationReported = true;
		}
	}

	private boolean verifyJarSignature(X509Certificate x509Certificate, JarFile lvJar) {
		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			if (lvJar.getManifest() == null) {
				return false;
			}

			// Ensure, all the entries' signatures are verified
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = lvJar.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = (JarEntry) entries.nextElement();
				// Skip directories.
				if (je.isDirectory())
					continue;
				entriesVec.addElement(je);
				InputStream is = lvJar.getInputStream(je);
				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// Don't care
				}
				is.close();
			}

			// Now iterate over the entries and check the signatures
			Enumeration<JarEntry> e2 = entriesVec.elements();
			while (e2.hasMoreElements()) {
				JarEntry je = e2.nextElement();

				Certificate[] certs = je.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					// Unsigned entries are only allowed below a fixed prefix
					if (!je.getName().startsWith(StringDecoder.decode("")))
						return false;
				} else {

					boolean foundTrusted = false;
					int offset = 0;
					// Iterate over all certificate chains of the entry's signers;
					// the first certificate of a chain must match the trusted one
					while (true) {
						X509Certificate[] xcerts = extractCertChain(certs, offset);
						if (xcerts == null)
							break;

						if (xcerts[0].equals(x509Certificate)) {
							foundTrusted = true;
							break;

						}
						offset += xcerts.length;
					}
					if (!foundTrusted)
						return false;
				}
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	private X509Certificate[] extractCertChain(Certificate[] certs, int offset) {

		if (offset > certs.length - 1)
			return null;

		int i = offset;
		// advance while the next certificate is the issuer of the current one
		while ((i < (certs.length - 1)) && (((X509Certificate) certs[i + 1]).getSubjectDN()
				.equals(((X509Certificate) certs[i]).getIssuerDN())))
			i++;

		X509Certificate[] xcerts = new X509Certificate[i - offset + 1];
		for (int j = 0; j < xcerts.length; j++) {
			xcerts[j] = (X509Certificate) certs[j + offset];
		}

		return xcerts;
	}

	private X509Certificate loadEmbeddedCertificate() {
		try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate certificate = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode(""))
					.generateCertificate(certStream);
			// Expired certificates are accepted, not yet valid ones are rejected
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return certificate;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openCodeSourceJar() {
		try {
			java.net.URL url = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
					.toURL();
			java.net.JarURLConnection connection = (java.net.JarURLConnection) (url.getProtocol()
					.equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/")).openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
