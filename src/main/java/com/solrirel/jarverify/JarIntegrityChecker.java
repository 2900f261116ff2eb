package com.solrirel.jarverify;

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
import com.solrirel.licensing9.Translation;
import com.solrirel.util.security.StringDecoder;

import javafx.application.Platform;

class JarIntegrityChecker {

	private static JarIntegrityChecker instance;

	// trusted certificate the jar entries must be signed with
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
			+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
			+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
			+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
			+ "-----END CERTIFICATE-----\n";

	private boolean violationReported = false;

	private JarIntegrityChecker() {
	}

	public static JarIntegrityChecker getInstance() {
		if (null == instance)
			instance = new JarIntegrityChecker();
		return instance;
	}

	public void checkIntegrity() {
		Random rand = new Random();

		int size = rand.nextInt(100); // used for map or list size to make things more randomized

		Map<String, String> testMap = new HashMap<String, String>();

		// fill the map with random content
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < size; i++) {

			stringBuilder.setLength(0);
			int length = rand.nextInt(20) + 5;

			for (int j = 0; j < length; j++) {
				char character = (char) (rand.nextInt(94) + 33);  // use only printable chars
				stringBuilder.append(character);
			}
			String keyName = stringBuilder.toString();

			stringBuilder.setLength(0);
			length = rand.nextInt(20) + 5;
			for (int j = 0; j < length; j++) {
				int index = rand.nextInt(94);  // use only printable chars
				stringBuilder.append((char) (index + 33));
			}

			String valueName = stringBuilder.toString();
			testMap.put(keyName, valueName);
		}

		List<Integer> testList = new ArrayList<Integer>();

		for (int i = 0; i < size; i++) {
			testList.add(rand.nextInt(1000));
		}

		testList.sort(Comparator.reverseOrder());

		URL url = JarLicenseVerifier.class.getResource(JarLicenseVerifier.class.getSimpleName() + ".class");

		if (url != null && !url.toString().contains("!")) { // not loaded from a jar, nothing to verify

			return;
		}

		if (violationReported)
			return;

		JarFile jar = openOwnJarFile();

		if (null == jar) {

			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				}

				catch (Throwable t) {
					ErrorReporter.report(t);
				}

				finally {
					System.exit(0);
				}
			});

			violationReported = true;

			return;
		}

		X509Certificate certificate = loadEmbeddedCertificate();

		if (null == certificate) {

			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				}

				catch (Throwable t) {
					ErrorReporter.report(t);
				}

				finally {
					System.exit(0);
				}
			});

			violationReported = true;

			return;
		}

		if (!verifyJarSignature(certificate, jar)) {

			Platform.runLater(() -> {

				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				}

				catch (Throwable t) {
					ErrorReporter.report(t);
				}

				finally {
					System.exit(0);
				}
			});

			violationReported = true;

			return;
		}
	}

	/*
	 Checks that the jar has a manifest and that every file entry is signed with the given
	 certificate; unsigned entries are only accepted below the excluded name prefix.
	 */
	private boolean verifyJarSignature(X509Certificate pCertificate, JarFile jarFile) {

		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			byte[] buffer = new byte[8192];

			Manifest man = jarFile.getManifest();

			if (man == null) {
				return false;
			}

			Enumeration<?> entries = jarFile.entries();

			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();

				if (entry.isDirectory()) {
					continue;
				}

				entriesVec.addElement(entry);
				InputStream is = jarFile.getInputStream(entry);

				// the entry has to be read completely before its certificates are available
				try {
					while (is.read(buffer, 0, buffer.length) != -1) {
					}
				}

				finally {
					is.close();
				}
			}

			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();
				Certificate[] certs = entry.getCertificates();

				if ((certs == null) || (certs.length == 0)) {
					if (!entry.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				}

				else {
					boolean foundOwnCert = false;
					int issuerCertIndex = 0;
					X509Certificate[] currentChain = null;

					do {

						currentChain = getCertChain(certs, issuerCertIndex);

						if (null == currentChain) {
							break;
						}

						issuerCertIndex = issuerCertIndex + currentChain.length; // start index of the next chain

						if (!currentChain[0].equals(pCertificate)) {
							continue;
						}

						foundOwnCert = true; // jar entry was found to be signed with own valid certificate
						break;
					} while (true);

					if (!foundOwnCert) { // never found a cert belonging to a jar entry that matches the own certificate

						return false;
					}
				}
			}
		}

		catch (Throwable t) {
			return false;
		}

		return true;
	}

	/*
	 Returns the certificate chain starting at startIndex, or null if no certificates are left
	 */
	private X509Certificate[] getCertChain(Certificate[] certs, int startIndex) {

		if (startIndex > certs.length - 1) {
			return null;
		}

		int i;

		for (i = startIndex; i < certs.length - 1; i++) {

			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}

		int certChainSize = (i - startIndex) + 1;  // number of certs from startIndex up to and including i
		X509Certificate[] ret = new X509Certificate[certChainSize];

		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[j + startIndex];
		}

		return ret;
	}

	private X509Certificate loadEmbeddedCertificate() {

		try (ByteArrayInputStream intput = new ByteArrayInputStream(certificatePem.getBytes());) {
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) factory.generateCertificate(intput);

			try {
				cert.checkValidity();
			}

			catch (CertificateExpiredException e) {
				// an expired certificate is still accepted
			}

			catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return cert;
		}

		catch (Throwable e) {
			return null;
		}
	}

	/*
	 Gets and returns the jar file of the own running instance.
	 */
	private JarFile openOwnJarFile() {

		try {
			URL url = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarFileUrl;

			if (url.getProtocol().equalsIgnoreCase("jar")) {
				jarFileUrl = url;
			}

			else {
				jarFileUrl = new URL("jar:" + url.toString() + "!/");
			}

			JarURLConnection jarConnection = (JarURLConnection) jarFileUrl.openConnection();
			jarConnection.setUseCaches(false);

			return jarConnection.getJarFile();
		}

		catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
