package com.solrirel.api.server;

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
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;

import javafx.application.Platform;

class JarSignatureVerifier {
	private static JarSignatureVerifier	instance							= null;

	private final String				CERTIFICATE_PEM						= "-----BEGIN CERTIFICATE-----\n"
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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"										//
			+ "-----END CERTIFICATE-----\n";

	private boolean						violationReported					= false;

	private JarSignatureVerifier() {
	}

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}

		return instance;
	}

	public void verifyIntegrity() {

		// Random ohne jeden Grund
		Random rand = new Random();
		int n = rand.nextInt(100);

		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < n; i++) {
			sb.setLength(0);
			int keyLength = rand.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				char randomChar = (char) (rand.nextInt(94) + 33);
				sb.append(randomChar);
			}
			String key = sb.toString();

			sb.setLength(0);
			int valueLength = rand.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				char randomChar = (char) (rand.nextInt(94) + 33);
				sb.append(randomChar);
			}
			String value = sb.toString();

			map.put(key, value);
		}
		List<Integer> list = new ArrayList<>();

		for (int i = 0; i < n; i++) {
			list.add(rand.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		// Skip the check when the classes are not loaded from a jar
		URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}

		if (violationReported) {
			return;
		}

		JarFile jar = openJarFile();
		if (jar == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);// Terminate the JVM
				}
			});
			violationReported = true;
			return;
		}

		X509Certificate expectedCertificate = loadEmbeddedCertificate();

		if (expectedCertificate == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);// Terminate the JVM
				}
			});
			violationReported = true;
			return;
		}

		if (!verifyJarSignedBy(expectedCertificate, jar)) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();// Exit java-fx application
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);// Terminate the JVM
				}
			});
			violationReported = true;
			return;
		}

	}

	private boolean verifyJarSignedBy(X509Certificate expectedCertificate, JarFile jar) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();

			Manifest man = jar.getManifest();
			if (man == null) {
				return false;
			}

			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> e = jar.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();
				if (entry.isDirectory()) {
					continue;
				}

				entriesVec.addElement(entry);
				InputStream is = jar.getInputStream(entry);
				while ((is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}

			Enumeration<JarEntry> entries = entriesVec.elements();
			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();
				Certificate[] certs = entry.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (!entry.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					boolean verificationDone = false;
					int i = 0;
					X509Certificate[] certChain;
					while ((certChain = getCertificateChain(certs, i)) != null) {
						if (certChain[0].equals(expectedCertificate)) {
							verificationDone = true;
							break;
						}
						i += certChain.length;
					}
					if (!verificationDone) {
						return false;
					}
				}
			}
			return true;
		} catch (Throwable e1) {
		}
		return false;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1) {
			return null;
		}
		int i;
		for (i = startIndex; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[(i + 1)]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}
		int certChainSize = i - startIndex + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = ((X509Certificate) certs[(startIndex + j)]);
		}
		return ret;
	}

	private X509Certificate loadEmbeddedCertificate() {

		try (ByteArrayInputStream bis = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes());) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// An expired certificate is still accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openJarFile() {
		// Determine URL of jar file from the location of the URL of the verifier class
		URL jarFileURL;
		try {
			jarFileURL = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL resourceURL = jarFileURL.getProtocol().equalsIgnoreCase("jar") ? jarFileURL : new URL("jar:" + jarFileURL.toString() + "!/");
			JarURLConnection jarConnection = (JarURLConnection) resourceURL.openConnection();
			jarConnection.setUseCaches(false); // Ensure fresh copy
			JarFile jarFile = jarConnection.getJarFile();
			return jarFile;
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
