package com.solrirel.floatinglicense;

import static com.solrirel.common.i18n.I18n.UNTRANSLATED;
import static com.solrirel.common.strings.StringDecoder.decode;
import static com.solrirel.licensing2.Dialogs.showWarning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.errors.ErrorReporter;

@com.solrirel.common.annotation.Marker
class LicenseChecker {
	private static LicenseChecker instance;
	private final int warningDays = 14;
	// Certificate every signed entry of the application jar must be signed with
	static final String			  certificatePem	= "-----BEGIN CERTIFICATE-----\n"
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
	private boolean				  executed			= false;
	private boolean verified = false;

	private LicenseChecker() {
	}

	public static LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	public void checkLicense(final Runnable runnable) {
		Random r = new java.util.Random();
		int count = r.nextInt(14);
		java.util.Map<String, String> settings = new java.util.HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int len = r.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			len = r.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			settings.put(key, sb.toString());
		}
		java.util.List<Integer> nums = new java.util.ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			nums.add(r.nextInt(1000));
		}
		java.util.Collections.sort(nums, java.util.Collections.reverseOrder());
		java.net.URL url2 = LicenseChecker.class
				.getResource(LicenseChecker.class.getSimpleName() + ".class");

		// Not running from a jar: nothing to verify
		if (url2 != null && !url2.toString().contains("!")) {
			return;
		}
		if (executed) {
			if (!verified) {
				runnable.run();
			}
			return;
		}
		JarFile jarFile = openOwnJar();
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable _t) {
				ErrorReporter.report(_t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			X509Certificate cert = loadCertificate();
			verifyJarSigners(cert, jarFile);
			verified = true;
		} catch (LicenseExpiredException e) {
			if(e.getDaysSinceExpiry() < warningDays) {
				showWarning(UNTRANSLATED(decode("")
						+ "14"
						+ decode("")));
			} else {
				showWarning(UNTRANSLATED(decode("")));
				try {
					Platform.exit();
				} catch (Throwable _t) {
					ErrorReporter.report(_t);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable _t) {
			if (runnable != null) {
				runnable.run();
			} else {
				showWarning(UNTRANSLATED(decode("")));
				try {
					Platform.exit();
				} catch (Throwable _t2) {
					ErrorReporter.report(_t2);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			executed = true;
		}
	}

	private boolean verifyJarSigners(X509Certificate trustedCert, JarFile file) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		Manifest man = file.getManifest();
		if (man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration e = file.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = (JarEntry) e.nextElement();
			if (entry.isDirectory()) continue;
			entriesVec.addElement(entry);
			// Reading an entry completely makes the JarFile verify its signature
			InputStream is = file.getInputStream(entry);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {}
			is.close();
		}
		java.util.Iterator<JarEntry> entries = entriesVec.iterator();
		while (entries.hasNext()) {
			JarEntry entry = (JarEntry) entries.next();
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith(decode("")))
					throw new SecurityException();
			} else {
				X509Certificate[] certChain;
				boolean found = false;
				for (int i = 0; (certChain = getSignerChain(certs, i)) != null; i = i + certChain.length) {
					if (certChain[0].equals(trustedCert)) {
						found = true;
						break;
					}
				}
				if (!found)
					throw new SecurityException();
			}
		}
		return true;
	}

	// Returns the chain starting at startIndex, following subject/issuer links
	private X509Certificate[] getSignerChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1) return null;
		int endIndex = startIndex;
		do {
			if (endIndex >= certs.length - 1) break;
			if (!((X509Certificate) certs[endIndex + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[endIndex]).getIssuerDN())) {
				break;
			}
			endIndex++;
		} while (true);
		X509Certificate[] certChain = new X509Certificate[endIndex - startIndex + 1];
		for (int i = 0; i < certChain.length; i++) {
			certChain[i] = (X509Certificate) certs[startIndex + i];
		}
		return certChain;
	}

	@AllArgsConstructor
	private static class LicenseExpiredException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysSinceExpiry() {
			LocalDate version = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(version, LocalDate.now());
		}
	}

	private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException {
		ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificatePem.getBytes());
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance(decode("")).generateCertificate(certificateStream);
		try {
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new LicenseExpiredException(certificate.getNotAfter());
		} catch (CertificateNotYetValidException e) {
			throw new SecurityException(e);
		}
		return certificate;
	}

	private JarFile openOwnJar() {
		java.net.URL jarUrl = null;
		try {
			jarUrl = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()
					.toURL();
		} catch (java.net.URISyntaxException | MalformedURLException e1) {
			return null;
		}
		if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
			try {
				jarUrl = new java.net.URL("jar:" + jarUrl.toString() + "!/");
			} catch (MalformedURLException e) {
				return null;
			}
		}
		try {
			java.net.URLConnection jarConnection = jarUrl.openConnection();
			((JarURLConnection) jarConnection).setUseCaches(false);
			return ((JarURLConnection) jarConnection).getJarFile();
		} catch (IOException e) {
			return null;
		}
	}
}
