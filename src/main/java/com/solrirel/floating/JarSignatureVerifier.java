package com.solrirel.floating;

import static com.solrirel.util.i18n.Translations.UNTRANSLATED;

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

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.security.StringDecoder;

import javafx.application.Platform;

class JarSignatureVerifier {

	private static JarSignatureVerifier instance;

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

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

	private boolean reported = false;

	private JarSignatureVerifier() {
	}

	public void runChecks() {
		
		
		Random random = new Random();
		int mapSize = random.nextInt(100);
		Map<String, String> dummyMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		// generate random map

		for (int i = 0; i < mapSize; i++) {

			sb.setLength(0);

			// random key
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				char c = (char) (random.nextInt(94) + 33); // printable ASCII
				sb.append(c);
			}
			String key = sb.toString();

			sb.setLength(0);

			// random value
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				char c = (char) (random.nextInt(94) + 33);
				sb.append(c);
			}
			String value = sb.toString();

			dummyMap.put(key, value);
		}

		List<Integer> dummyList = new ArrayList<>();
		for (int i = 0; i < mapSize; i++) {
			dummyList.add(random.nextInt(1000));
		}
		dummyList.sort(Comparator.reverseOrder());

		// only check when running from a jar
		URL resurl = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
		if (resurl != null) {
			String resourceURL = resurl.toString();
			boolean isInJar = resourceURL.contains("!");
			if (isInJar == false)
				return;
		}

		if (reported) {
			return;
		}

		JarFile ownJar = openOwnJar();

		if (ownJar == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t00) {
					ErrorReporter.report(t00);
				} finally {
					System.exit(0);
				}
			});
			reported = true;
			return;
		}

		X509Certificate certificate = loadCertificate();
		if (certificate == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t00) {
					ErrorReporter.report(t00);
				} finally {
					System.exit(0);
				}
			});
			reported = true;
			return;
		}

		if (!verifyJarSigners(certificate, ownJar)) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t00) {
					ErrorReporter.report(t00);
				} finally {
					System.exit(0);
				}
			});
			reported = true;
			return;
		}

	}

	private boolean verifyJarSigners(X509Certificate cert, JarFile jarSigned) {

		try {

			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			Manifest man = jarSigned.getManifest();
			if (man == null) {
				return false;
			}

			byte[] buffer = new byte[8192];

			// entries must be read fully before their certificates are available
			Enumeration<JarEntry> e = jarSigned.entries();
			while (e.hasMoreElements()) {

				JarEntry je = e.nextElement();
				if (je.isDirectory())
					continue;
				entriesVec.addElement(je);

				InputStream is = jarSigned.getInputStream(je);
				int n;

				while ((n = is.read(buffer, 0, buffer.length)) != -1) {

				}
				is.close();

			}

			Enumeration<JarEntry> entriesEnum = entriesVec.elements();
			while (entriesEnum.hasMoreElements()) {
				JarEntry je = (JarEntry) entriesEnum.nextElement();

				Certificate[] certs = je.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {

					int chainLength = 0;
					X509Certificate[] chain = null;

					boolean found = false;
					while ((chain = getCertificateChain(certs, chainLength)) != null) {
						chainLength += chain.length;
						if (chain[0].equals(cert)) {
							found = true;
							break;
						}
					}
					if (!found) {
						return false;
					}

				}

			}

			return true;

		} catch (Throwable t) {
		}
		return false;

	}

	private X509Certificate[] getCertificateChain(Certificate[] certificates, int startIndex) {
		if (startIndex > certificates.length - 1)
			return null;

		int i;
		for (i = startIndex; i < certificates.length - 1; i++) {

			X509Certificate issuerCert = (X509Certificate) certificates[i + 1];

			X509Certificate subjectCert = (X509Certificate) certificates[i];

			if (!issuerCert.getSubjectDN().equals(subjectCert.getIssuerDN())) {
				break;
			}
		}

		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certificates[startIndex + j];
		}

		return ret;
	}

	private X509Certificate loadCertificate() {
		try {
			byte[] pemData = certificatePem.getBytes();
			try (ByteArrayInputStream is = new ByteArrayInputStream(pemData)) {
				CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
				X509Certificate certificate = (X509Certificate) factory.generateCertificate(is);
				try {
					certificate.checkValidity();
				} catch (CertificateExpiredException e01) {

				} catch (CertificateNotYetValidException e02) {
					throw new SecurityException(e02);
				}

				return certificate;
			}
		} catch (Throwable t) {
		}
		return null;

	}

	private JarFile openOwnJar() {
		try {
			URL jarUrl = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
					.toURL();
			URL url;
			if (jarUrl.getProtocol().equalsIgnoreCase("jar")) {
				url = jarUrl;
			} else {
				url = new URL("jar:" + jarUrl.toString() + "!/");
			}
			JarURLConnection urlConnection = (JarURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			JarFile jarFile = urlConnection.getJarFile();
			return jarFile;
		} catch (URISyntaxException | IOException ex) {

		}
		return null;
	}

}
