package com.solrirel.integrity13;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.strings.StringDecoder.decode;
import static com.solrirel.errors.ErrorReporter.report;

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

import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class JarIntegrityChecker {

	private static JarIntegrityChecker instance;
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

	private boolean tampered = false;

	private JarIntegrityChecker() {
	}

	public static JarIntegrityChecker getInstance() {
		if (instance == null) {
			instance = new JarIntegrityChecker();
		}

		return instance;
	}

	public void verifyIntegrity() {

		Random rnd = new Random();
		int ms = rnd.nextInt(100);

		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ms; i++) {

			sb.setLength(0);
			int ks = rnd.nextInt(20) + 5;
			for (int u = 0; u < ks; u++) {
				sb.append((char) (rnd.nextInt(94) + 33));
			}
			String k = sb.toString();

			sb.setLength(0);
			int vs = rnd.nextInt(20) + 5;
			for (int u = 0; u < vs; u++) {
				sb.append((char) (rnd.nextInt(94) + 33));
			}
			String v = sb.toString();

			map.put(k, v);
		}

		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < ms; i++) {
			list.add(rnd.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		URL url = JarSignatureVerifier.class
				.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");

		if ((url != null && !url.toString().contains("!"))) {
			return;
		}

		if (tampered) {
			return;
		}

		JarFile jf = openJarFile();

		if (jf == null) {

			Platform.runLater(() -> {

				try {

					Dialogs.showWarning(UNTRANSLATED(decode("")));

					Platform.exit();

				} catch (Throwable e) {

					report(e);

				} finally {

					System.exit(0);
				}
			});

			tampered = true;
			return;
		}

		X509Certificate trustedCert = loadTrustedCertificate();

		if (trustedCert == null) {

			Platform.runLater(() -> {

				try {

					Dialogs.showWarning(UNTRANSLATED(decode("")));

					Platform.exit();

				} catch (Throwable e) {

					report(e);

				} finally {

					System.exit(0);
				}
			});

			tampered = true;
			return;
		}

		if (!verifyJarSigned(trustedCert, jf)) {

			Platform.runLater(() -> {

				try {

					Dialogs.showWarning(UNTRANSLATED(decode("")));

					Platform.exit();

				} catch (Throwable e) {

					report(e);

				} finally {

					System.exit(0);
				}
			});

			tampered = true;
			return;
		}

	}

	private boolean verifyJarSigned(X509Certificate trustedCert, JarFile jf) {
		try {
			Vector<JarEntry> entrys = new Vector<>();

			if (jf.getManifest() == null) {
				return false;
			}

			// Ensure all the entries' signatures verify correctly
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> e2 = jf.entries();
			while (e2.hasMoreElements()) {
				JarEntry je = e2.nextElement();

				if (je.isDirectory()) {
					continue;
				}

				entrys.addElement(je);

				InputStream is = jf.getInputStream(je);
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}

			Enumeration<JarEntry> e = entrys.elements();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();
				Certificate[] certificates = entry.getCertificates();
				if (certificates == null || certificates.length == 0) {
					if (!entry.getName().startsWith(decode(""))) {
						return false;
					}
				} else {
					boolean signed = false;
					X509Certificate[] chain;
					for (int chainOffset = 0; (chain = buildCertChain(certificates, chainOffset)) != null; chainOffset += chain.length) {
						if (chain[0].equals(trustedCert)) {
							signed = true;
							break;
						}
					}
					if (!signed) {
						return false;
					}
				}
			}

			return true;

		} catch (Throwable e1) {
			return false;
		}
	}

	private X509Certificate[] buildCertChain(final Certificate[] certs, final int offset) {
		if (offset > certs.length - 1) {
			return null;
		}

		int subjectIndex = offset;
		// extend the chain while the next cert is the issuer of the current one
		while (subjectIndex < certs.length - 1) {
			X509Certificate subject = (X509Certificate) certs[subjectIndex + 1];
			X509Certificate issuer = (X509Certificate) certs[subjectIndex];
			if (!subject.getSubjectDN().equals(issuer.getIssuerDN())) {
				break;
			}
			subjectIndex++;
		}

		// build chain array
		X509Certificate[] chain = new X509Certificate[subjectIndex - offset + 1];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = (X509Certificate) certs[offset + i];
		}
		return chain;
	}

	private X509Certificate loadTrustedCertificate() {

		try (InputStream certificateInputStream = new ByteArrayInputStream(certificatePem.getBytes())) {

			final CertificateFactory certFactory = CertificateFactory
					.getInstance(decode(""));

			final X509Certificate remoteRootCert = (X509Certificate) certFactory
					.generateCertificate(certificateInputStream);

			try {
				remoteRootCert.checkValidity();
			} catch (CertificateExpiredException e) {

			} catch (final CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return remoteRootCert;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openJarFile() {

		try {
			URL urldata = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()
					.toURL();

			URL jarUrl = urldata.getProtocol().equalsIgnoreCase("jar") ? urldata
					: new URL("jar:" + urldata.toString() + "!/");

			JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
			conn.setUseCaches(false);

			return conn.getJarFile();

		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
