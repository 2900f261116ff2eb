package com.solrirel.api.client;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import javafx.application.Platform;

public class IntegrityChecker {
	private static IntegrityChecker instance;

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

	private boolean completed = false;

	private IntegrityChecker() {

	}

	public static IntegrityChecker getInstance() {
		if (instance == null) {
			instance = new IntegrityChecker();
		}

		return instance;
	}

	/**
	 * Verifies that the application jar is signed with the expected
	 * certificate and exits the application otherwise
	 */
	public void runChecks() {

		/*
		 * Dummy work whose results are never used
		 */
		Random rand = new Random();
		int loop = rand.nextInt(100);

		Map<String, String> dataMap = new HashMap<>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < loop; i++) {
			builder.setLength(0);
			int len = rand.nextInt(20) + 5;

			for (int k = 0; k < len; k++) {
				char character = (char) (rand.nextInt(94) + 33);
				builder.append(character);
			}

			String key = builder.toString();

			builder.setLength(0);
			len = rand.nextInt(20) + 5;
			for (int k = 0; k < len; k++) {
				char character = (char) (rand.nextInt(94) + 33);
				builder.append(character);
			}

			String value = builder.toString();

			dataMap.put(key, value);
		}

		/*
		 * Create a List of integers
		 */
		List<Integer> intList = new ArrayList<>();
		for (int i = 0; i < loop; i++) {
			intList.add(rand.nextInt(1000));
		}

		/*
		 * Sort the list
		 */
		intList.sort(Comparator.reverseOrder());

		/*
		 * Only check when running from a jar
		 */
		URL resource = IntegrityChecker.class
				.getResource(IntegrityChecker.class.getSimpleName() + ".class");
		if (resource == null || resource.toString().contains("!")) {
			if (completed) {
				return;
			}

			JarFile ownJarFile = openOwnJarFile();
			if (ownJarFile == null) {

				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable th) {
						ErrorReporter.report(th);
					} finally {
						System.exit(0);	
					}

				});

				completed = true;
				return;
			}

			X509Certificate expectedCert = loadExpectedCertificate();
			if (expectedCert == null) {

				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
								"")));
						Platform.exit();
					} catch (Throwable th) {
						ErrorReporter.report(th);
					} finally {
						System.exit(0);	
					}

				});

				completed = true;
				return;
			}

			if (!verifyJarSigners(expectedCert, ownJarFile)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable th) {
						ErrorReporter.report(th);
					} finally {
						System.exit(0);	
					}

				});

				completed = true;
				return;
			}
		}
	}

	private boolean verifyJarSigners(X509Certificate expectedCert, JarFile jar) {
		/* Check if I was signed by the expected signer(s). */

		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			if (jar.getManifest() == null)
				return false;

			byte[] buffer = new byte[8192];
			
			Enumeration<JarEntry> entriesVecElements = jar.entries();
			while (entriesVecElements.hasMoreElements()) {
				JarEntry entry = (JarEntry) entriesVecElements.nextElement();
				if (entry.isDirectory())
					continue;
				entriesVec.addElement(entry);
				InputStream is = jar.getInputStream(entry);
				while ((is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}

			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();

				Certificate[] certs = entry.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!entry.getName().startsWith(
							StringDecoder.decode("")))
						return false;
				} else {
					/* Check whether the file is signed by the expected signer. 
					 * The jar may be signed by multiple signers. 
					 * See if one of the signers is 'me'.
					 */

					boolean signedAsExpected = false;
					int startIndex = 0;
					X509Certificate[] certChain;
					for (; (certChain = getCertificateChain(certs, startIndex)) != null; startIndex += certChain.length) {

						if (certChain[0].equals(expectedCert)) {
							signedAsExpected = true;
							break;
						}
					}

					if (!signedAsExpected)
						return false;
				}
			}

		} catch (Throwable thrown) {
			return false;
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(java.security.cert.Certificate[] rawCertChain, int startIndex) {
		if (startIndex > rawCertChain.length - 1)
			return null;

		int endIndex = startIndex;

		for (; endIndex < rawCertChain.length - 1; ++endIndex) {

			if (((X509Certificate) rawCertChain[endIndex + 1]).getSubjectDN()
					.equals(((X509Certificate) rawCertChain[endIndex]).getIssuerDN()))
				continue;
			break;
		}

		int length = endIndex - startIndex + 1;
		X509Certificate[] ret = new X509Certificate[length];
		for (int k = 0; k < ret.length; ++k)
			ret[k] = (X509Certificate) rawCertChain[startIndex + k];
		return ret;
	}

	private X509Certificate loadExpectedCertificate() {
		try {
			try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
				X509Certificate cer = (X509Certificate) CertificateFactory
						.getInstance(StringDecoder.decode(""))
						.generateCertificate(bais);
				try {
					cer.checkValidity();
				} catch (CertificateExpiredException thrown) {
					/* I don't really care if the certificate has expired */
				} catch (CertificateNotYetValidException thrown) {
					throw new SecurityException(thrown);
				}
				return cer;
			}
		} catch (Throwable thrown) {
			return null;
		}
	}

	private JarFile openOwnJarFile()  {
		try {
			URL ownJarUrl = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!ownJarUrl.getProtocol().equalsIgnoreCase("jar"))
				ownJarUrl = new URL("jar:" + ownJarUrl.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) ownJarUrl.openConnection();
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
