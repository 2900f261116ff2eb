package com.solrirel.integrity.runtime.checks.certcheck;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.util.StringCipher.decrypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.reporting.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class ClassAnchor2 {

	private static ClassAnchor2 instance = null;

	// Days after expiry during which only a warning is shown
	private final int gracePeriodDays = 14;

	private ClassAnchor2() {
	}

	public static ClassAnchor2 getInstance() {
		if (instance == null) {
			instance = new ClassAnchor2();
		}
		return instance;
	}

	private boolean checked = false;
	private boolean passed = false;

	public void verify(Runnable failureTask) {
		Random random = new Random();
		int current = random.nextInt(14);
		Map<String, String> map = new HashMap<>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < current; i++) {
			builder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				int charIndex = random.nextInt(94) + 33;
				builder.append((char) charIndex);
			}
			String key = builder.toString();
			builder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				int charIndex = random.nextInt(94) + 33;
				builder.append((char) charIndex);
			}
			String value = builder.toString();
			map.put(key, value);
		}

		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < current; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		// Only check when the class was loaded from inside a jar
		URL location = ClassAnchor2.class
				.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if (location != null && !location.toString().contains("!")) {
			return;
		}

		if (checked) {
			if (!passed) {
				failureTask.run();
			}
			return;
		}

		JarFile jar = openJarFile();
		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			passed = false;
			return;
		}

		try {
			X509Certificate expected = loadCertificate();
			if (!verifyJarEntries(expected, jar)) {
				throw new SecurityException();
			}
			passed = true;
		} catch (ExpiredCertificateException ecx) {
			if (ecx.daysSinceExpiry() < gracePeriodDays) {
				Dialogs
						.showWarning(UNTRANSLATED(
								decrypt(
										"")
										+ gracePeriodDays
										+ decrypt(
												"")));
				try {
					if (!verifyJarEntries(parseCertificate(), jar)) {
						throw new SecurityException();
					}
				} catch (Throwable t) {
					handleFailure(failureTask);
				}
			} else {
				Dialogs
						.showWarning(UNTRANSLATED(
								decrypt(
										"")));
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable t) {
			handleFailure(failureTask);
		} finally {
			checked = true;
		}
	}

	private void handleFailure(Runnable failureTask) {
		if (failureTask != null) {
			failureTask.run();
		} else {
			Dialogs
					.showWarning(UNTRANSLATED(
							decrypt(
									"")));
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
		}
	}

	private boolean verifyJarEntries(X509Certificate expected, JarFile jar)
			throws IOException {
		Vector<JarEntry> entries = new Vector<>();

		if (jar.getManifest() == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> e = jar.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			if (entry.isDirectory())
				continue;
			entries.addElement(entry);
			// Entries must be read fully before their certificates are available
			InputStream is = jar.getInputStream(entry);
			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		e = entries.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(decrypt(""))) {
					throw new SecurityException();
				}
			} else {
				boolean found = false;
				int i = 0;
				X509Certificate[] chain;
				while ((i < certs.length)
						&& ((chain = buildCertChain(certs, i)) != null)) {
					if (chain[0].equals(expected)) {
						found = true;
						break;
					}
					i = i + chain.length;
				}

				if (!found) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	// Returns the signer chain beginning at start, or null when no certificates are left
	private X509Certificate[] buildCertChain(Certificate[] certs, int start) {
		if (start > certs.length - 1)
			return null;
		X509Certificate prev = (X509Certificate) certs[start];
		int i = start + 1;
		for (i = start + 1; i < certs.length; i++) {
			X509Certificate current = (X509Certificate) certs[i];
			if (!current.getSubjectDN().equals(prev.getIssuerDN())) {
				break;
			} else {
				prev = current;
			}
		}
		int len = i - start;
		X509Certificate[] chain = new X509Certificate[len];
		for (int j = 0; j < len; j++) {
			chain[j] = (X509Certificate) certs[j + start];
		}
		return chain;
	}

	final static String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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

	private X509Certificate parseCertificate() throws IOException, CertificateException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(decrypt(""));
			return (X509Certificate) cf.generateCertificate(bais);
		}
	}

	private X509Certificate loadCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate result = parseCertificate();

		try {
			result.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new ExpiredCertificateException(result.getNotAfter());
		} catch (CertificateNotYetValidException e) {
			throw new SecurityException(e);
		}

		return result;
	}

	private JarFile openJarFile()  {
		URL jarFileURL;
		try {
			jarFileURL = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (jarFileURL.getProtocol().equalsIgnoreCase("jar")) {
				JarURLConnection conn = (JarURLConnection) jarFileURL.openConnection();
				conn.setUseCaches(false);
				return conn.getJarFile();
			}
			jarFileURL = new URL("jar:" + jarFileURL.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) jarFileURL.openConnection();
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long daysSinceExpiry() {
			LocalDate expiryAsLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

			return ChronoUnit.DAYS.between(expiryAsLocalDate, LocalDate.now());
		}
	}
}
