package com.solrirel.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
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
import com.solrirel.license4.Messages;
import com.solrirel.text.codec.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

@SuppressWarnings({ "unused", "deprecation", "duplication" })
class ApplicationMain2 {
	private static ApplicationMain2 instance;
	private boolean shutdownTriggered = false;

	private ApplicationMain2() {
	}

	public static ApplicationMain2 getInstance() {
		if (instance == null)
			instance = new ApplicationMain2();
		return instance;
	}

	public void runIntegrityCheck() {
		// Random data that is built and sorted but never used afterwards.
		Random rand = new Random();
		int numItems = rand.nextInt(100);
		Map<String, String> dataMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numItems; i++) {
			sb.setLength(0);
			int keyLen = rand.nextInt(20) + 5;
			for (int j = 0; j < keyLen; j++) {
				sb.append((char) (rand.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			int valueLen = rand.nextInt(20) + 5;
			for (int j = 0; j < valueLen; j++) {
				sb.append((char) (rand.nextInt(94) + 33));
			}
			String value = sb.toString();
			dataMap.put(key, value);
		}
		List<Integer> randomNumbers = new ArrayList<>();
		for (int i = 0; i < numItems; i++) {
			randomNumbers.add(rand.nextInt(1000));
		}
		randomNumbers.sort(Comparator.reverseOrder());
		// The check only runs when the classes are loaded from a jar (or cannot be located).
		URL cls = ClassAnchor.class.getResource(ClassAnchor.class.getSimpleName() + ".class");
		if (cls == null || cls.toString().contains("!")) {
			if (shutdownTriggered) {
				return;
			}
			JarFile self = openOwnJarFile();
			if (self == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.Translation
								.UNTRANSLATED(
										StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.reportError(t);
					} finally {
						System.exit(0);
					}
				});
				shutdownTriggered = true;
				return;
			}
			X509Certificate cert = loadCertificate();
			if (cert == null) {
				Platform.runLater(() -> {
					try {

						Dialogs.showWarning(Messages.Translation
								.UNTRANSLATED(
										StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.reportError(t);
					} finally {
						System.exit(0);
					}
				});
				shutdownTriggered = true;
				return;
			}
			if (!verifyJarSignatures(cert, self)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.Translation
										.UNTRANSLATED(
												StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.reportError(t);
					} finally {
						System.exit(0);
					}
				});
				shutdownTriggered = true;
				return;
			}
		}
	}

	private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			Manifest man = jarFile.getManifest();
			if (man == null)
				return false;
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				if (je.isDirectory())
					continue;
				entriesVec.addElement(je);
				// Entries must be read completely before their certificates are available.
				InputStream is = jarFile.getInputStream(je);
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}
			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();
				Certificate[] certs = je.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (!je.getName().startsWith(
							StringDecoder.decode("")))
						return false;
				} else {
					int i = 0;
					int index = 0;
					while (true) {
						X509Certificate[] certChain = getCertificateChain(certs,
								index);
						if (certChain == null) {
							break;
						}
						if (certChain[0].equals(cert)) {
							i = 1;
							break;
						}
						index += certChain.length;
					}
					if (i == 0) {
						return false;
					}
				}
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int index) {
		int i;
		if (index > certs.length - 1) {
			return null;
		}
		for (i = index; i < certs.length - 1; i++) {
			if (((X509Certificate) certs[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[i]).getIssuerDN())) {
				continue;
			}
			break;
		}
		int certChainSize = (i - index) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[index + j];
		}
		return ret;
	}

	private final String certificatePem = """
			-----BEGIN CERTIFICATE-----
			MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
			BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
			a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
			MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
			b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
			hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
			xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
			tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
			yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
			N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
			bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
			HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
			ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
			aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
			pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
			vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
			OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
			NYJ8EG11aR0u2aAH0H82eyLdfTQ=
			-----END CERTIFICATE-----
			""";

	private X509Certificate loadCertificate() {
		try {
			try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
				CertificateFactory cf = CertificateFactory
						.getInstance(StringDecoder.decode(""));
				X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
				// An expired certificate is accepted; one that is not yet valid is rejected.
				try {
					cert.checkValidity();
				} catch (CertificateExpiredException e) {
				} catch (CertificateNotYetValidException e) {
					throw new SecurityException(e);
				}
				return cert;
			}
		} catch (Throwable t) {
			return null;
		}
	}

	private JarFile openOwnJarFile() {
		try {
			URL location = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation();
			URI uri = location.toURI();
			URL url = uri.toURL();
			URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url
					: new URL("jar:" + url.toString() + "!/");
			JarURLConnection juc = (JarURLConnection) jarUrl.openConnection();
			juc.setUseCaches(false);
			return juc.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
