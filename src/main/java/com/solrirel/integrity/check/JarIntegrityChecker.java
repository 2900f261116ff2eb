package com.solrirel.integrity.check;

import static com.solrirel.common.util.StringDecoder.decode;
import static com.solrirel.logging.ErrorLogger.logError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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

import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class JarIntegrityChecker {

	private static JarIntegrityChecker instance;
	private final String pemCertificate = "-----BEGIN CERTIFICATE-----\n"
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

	private boolean verificationDone = false;

	private JarIntegrityChecker() {
	};

	public static JarIntegrityChecker getInstance() {

		if (instance == null) {
			instance = new JarIntegrityChecker();
		}

		return instance;
	}

	public void runChecks() {

		Random rand = new Random();
		int rounds = rand.nextInt(100);

		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		char ch;
		for (int i = 0; i < rounds; i++) {

			sb.setLength(0);
			int kount1 = rand.nextInt(20) + 5;

			for (int j = 0; j < kount1; j++) {
				ch = (char) (rand.nextInt(94) + 33);
				sb.append(ch);
			}
			String key = sb.toString();
			sb.setLength(0);

			kount1 = rand.nextInt(20) + 5;

			for (int j = 0; j < kount1; j++) {
				ch = (char) (rand.nextInt(94) + 33);
				sb.append(ch);
			}
			map.put(key, sb.toString());
		}

		List<Integer> list1 = new ArrayList<>();

		for (int i = 0; i < rounds; i++) {
			list1.add(rand.nextInt(1000));
		}

		list1.sort(Comparator.reverseOrder());

		URL loc = JarIntegrityGuard.class.getResource(JarIntegrityGuard.class.getSimpleName() + ".class");

		/* This is not a jar archive. */
		if (loc != null && !loc.toString().contains("!")) {
			return;
		}

		if (verificationDone) {
			return;
		}

		JarFile jarFile = locateJarFile();

		if (jarFile == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
					Platform.exit();
				} catch (Throwable e2) {
					logError(e2);
				} finally {
					System.exit(0);
				}
			});

			verificationDone = true;
			return;
		}

		X509Certificate cert = loadCertificate();

		if (cert == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
					Platform.exit();
				} catch (Throwable e2) {
					logError(e2);
				} finally {
					System.exit(0);
				}
			});

			verificationDone = true;
			return;
		}

		if (!verifyJarSignature(cert, jarFile)) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
					Platform.exit();
				} catch (Throwable e2) {
					logError(e2);
				} finally {
					System.exit(0);
				}
			});

			verificationDone = true;
			return;
		}
	}

	private boolean verifyJarSignature(X509Certificate cert, JarFile jarFile) {

		try {

			boolean errorFound = false;
			Vector<JarEntry> vector = new Vector<JarEntry>();
			Enumeration<JarEntry> entries;

			Manifest man = jarFile.getManifest();

			if (man == null) {
				return false;
			}

			byte[] buffer = new byte[8192];

			// Ensure all the entries' signatures verify correctly
			entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = (JarEntry) entries.nextElement();

				if (!(je.isDirectory())) {
					vector.addElement(je);

					InputStream is = jarFile.getInputStream(je);
					int n;
					while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					}
					is.close();
				}
			}

			// Every file entry must be signed by the expected certificate, except
			// unsigned entries under the exempt name prefix
			Certificate[] certs;
			entries = vector.elements();

			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();

				certs = entry.getCertificates();
				if ((certs == null) || (certs.length == 0)) {

					if (!entry.getName().startsWith(decode(""))) {
						errorFound = true;
					}
				} else {

					int start = 0;

					boolean found = false;
					X509Certificate[] chain;

					while ((chain = extractCertChain(certs, start)) != null) {

						if (chain[0].equals(cert)) {
							found = true;
							break;
						}
						start += chain.length;
					}

					if (!found) {
						errorFound = true;
					}
				}
			}
			return !errorFound;

		} catch (Throwable e) {
			return false;
		}
	}

	private X509Certificate[] extractCertChain(Certificate[] certs, int start) {

		int i, j;

		if (start > certs.length - 1) {
			return null;
		}

		j = start;
		while (j < (certs.length - 1)) {
			if (((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
				j++;
			} else {
				break;
			}
		}

		X509Certificate[] ret = new X509Certificate[j - start + 1];
		for (i = 0; i < ret.length; i++) {
			ret[i] = (X509Certificate) certs[i + start];
		}

		return ret;
	}

	private X509Certificate loadCertificate() {

		try (ByteArrayInputStream bais = new ByteArrayInputStream(pemCertificate.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				/* An expired certificate is still accepted. */
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile locateJarFile() {

		URI tmp;
		JarURLConnection con;
		URL jarUrl;

		try {

			CodeSource cs = JarIntegrityChecker.class.getProtectionDomain().getCodeSource();

			tmp = cs.getLocation().toURI();
			jarUrl = tmp.toURL();
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
				jarUrl = new URL("jar:" + jarUrl.toString() + "!/");
			}

			con = (JarURLConnection) jarUrl.openConnection();
			con.setUseCaches(false);
			return con.getJarFile();

		} catch (URISyntaxException | IOException e) {

			return null;
		}
	}
}
