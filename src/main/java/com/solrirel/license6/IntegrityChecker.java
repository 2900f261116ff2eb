package com.solrirel.license6;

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
import com.solrirel.licensing9.Translation;
import com.solrirel.util.strings.StringDecoder;

import javafx.application.Platform;

class IntegrityChecker {

	// Public certificate used for verifying the signatures of the jar entries.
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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
			+ "-----END CERTIFICATE-----\n";

	private boolean exitScheduled = false;

	private IntegrityChecker() {
	}

	private static IntegrityChecker instance;

	public static IntegrityChecker getInstance() {
		if (instance == null) {
			instance = new IntegrityChecker();
		}
		return instance;
	}

	public void checkIntegrity() {
		// Unused random data
		Random r = new Random();
		int len = r.nextInt(100);
		Map<String, String> mp = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < len; j++) {
			sb.setLength(0);
			int strlen = r.nextInt(20) + 5;
			for (int i = 0; i < strlen; i++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			strlen = r.nextInt(20) + 5;
			for (int i = 0; i < strlen; i++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			mp.put(key, sb.toString());
		}
		List<Integer> lst = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			lst.add(r.nextInt(1000));
		}
		lst.sort(Comparator.reverseOrder());

		// check if we run as executable or within IDE
		URL url = LicenseStatusInfo.class.getResource(LicenseStatusInfo.class.getSimpleName() + ".class");
		if (url == null || url.toString().contains("!")) {

			if (exitScheduled) {
				return;
			}

			// open current jar file
			JarFile jar = openOwnJar();
			if (jar == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.
								UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				exitScheduled = true;
				return;
			}
			// load certificate
			X509Certificate cert = loadExpectedCertificate();
			if (cert == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.
								UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				exitScheduled = true;
				return;
			}

			if (!verifyJarSignature(cert, jar)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.
								UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				exitScheduled = true;
				return;
			}

		}
	}

	/*
	 * Read every file from the jar and check that it is signed by the private
	 * key belonging to the given certificate. Unsigned non-dir files are only
	 * accepted below one excluded path prefix.
	 */
	private boolean verifyJarSignature(X509Certificate cert, JarFile jar) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			if (jar.getManifest() == null) {
				return false;
			}
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				if (je.isDirectory()) {
					continue;
				}
				// add to internal vector
				entriesVec.addElement(je);
				// verify data by reading from file
				InputStream is = jar.getInputStream(je);
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// skip, just read data
				}
				is.close();
			}
			entries = entriesVec.elements();

			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				Certificate[] certs = je.getCertificates();
				if (certs == null || certs.length == 0) {
					// unsigned entries must lie below the excluded prefix
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
					continue;
				}
				boolean isLegit = false;
				X509Certificate c[];
				for (int i = 0; (c = buildCertChain(certs, i)) != null; i += c.length) {
					if (c[0].equals(cert)) {
						isLegit = true;
						break;
					}
				}
				if (!isLegit) {
					return false;
				}
			}

		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/*
	 * Arrange a given list of Certificate objects into a chain, starting at the
	 * given index. Returns null when no certificates are left.
	 */
	private X509Certificate[] buildCertChain(Certificate[] certs, int start) {
		if (start > certs.length - 1) {
			return null;
		}
		int i;
		for (i = start; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}
		int certChainSize = (i - start) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[start + j];
		}
		return ret;
	}

	/*
	 * Parse the embedded trusted certificate. Returns null if it cannot be
	 * parsed or is not yet valid.
	 */
	private X509Certificate loadExpectedCertificate() {
		try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate cert = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode("")).generateCertificate(in);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// Certificate already expired. This is acceptable for this
				// check.
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		} catch (Throwable e) {
			return null;
		}
	}

	/*
	 * Obtain a JarFile from the jar file that contains this class.
	 */
	private JarFile openOwnJar() {
		try {
			URL url = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection urlConnection = (JarURLConnection) jarUrl.openConnection();
			urlConnection.setUseCaches(false);
			return urlConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
