package com.solrirel.app.common;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.crypt.StringCrypt;
import com.solrirel.logging.ErrorReporter;

@RuntimeMarker
class ClassAnchor2 {

	private static ClassAnchor2 instance;
	private final int			expiryWarningDays	= 14;
	private boolean				ranOnce				= false;
	private boolean				verified			= false;

	private ClassAnchor2() {
	}

	public static ClassAnchor2 getInstance() {
		if (instance == null) {
			instance = new ClassAnchor2();
		}
		return instance;
	}

	public void verify(Runnable task) {
		Random r = new Random();
		// get random integer between 0 and 13
		int count = r.nextInt(expiryWarningDays);
		Map<String, String> values = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int kc = r.nextInt(20) + 5;
			for (int j = 0; j < kc; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			String k = sb.toString();
			sb.setLength(0);
			int vc = r.nextInt(20) + 5;
			for (int j = 0; j < vc; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			values.put(k, sb.toString());
		}
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			list.add(r.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());
		// end of random code
		// only run the check if the class is loaded from a jar
		java.net.URL url = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}

		if (ranOnce) {
			if (!verified) {
				task.run();
			}
			return;
		}
		JarFile jarFile = openSelfJar();
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable ignored) {
				ErrorReporter.reportError(ignored);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			X509Certificate x509Certificate = loadCertificate();
			if (!verifyJar(x509Certificate, jarFile)) {
				throw new SecurityException();
			}
			verified = true;
		} catch (ExpiredLicenseException ex) {
			long daysSinceExpiry = ex.daysSinceExpiry();
			if (daysSinceExpiry < expiryWarningDays) {
				Dialogs.showWarning(
						UNTRANSLATED(StringCrypt.decode("") + expiryWarningDays + StringCrypt.decode(""))
						);
			} else {
				Dialogs.showWarning(
						UNTRANSLATED(StringCrypt.decode(""))
						);
				try {
					Platform.exit();
				} catch (Throwable ignored) {
					ErrorReporter.reportError(ignored);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (task != null) {
				task.run();
			} else {
				Dialogs.showWarning(
						UNTRANSLATED(StringCrypt.decode(""))
						);
				try {
					Platform.exit();
				} catch (Throwable ignored) {
					ErrorReporter.reportError(ignored);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			ranOnce = true;
		}
	}

	private boolean verifyJar(X509Certificate rootCertificate, JarFile jar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();
		Manifest man = jar.getManifest();
		if (man == null) { // unsigned jar
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> e = jar.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			if (entry.isDirectory()) {
				continue;
			}
			entriesVec.addElement(entry);
			InputStream is = jar.getInputStream(entry);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// we just read. this will throw a SecurityException
				// if a signature/digest check fails.
			}
			is.close();
		}
		Enumeration<JarEntry> entries = entriesVec.elements();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringCrypt.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean signedAsExpected = false;
				int i = 0;
				while (true) {
					X509Certificate[] children = buildChain(certs, i);
					if (children == null) {
						break;
					}
					if (children[0].equals(rootCertificate)) {
						signedAsExpected = true;
						break;
					}
					i += children.length;
				}
				if (!signedAsExpected)
				// unknown cert has signed this jar file
				{
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	private X509Certificate[] buildChain(Certificate[] certs, int offset) {
		// no certificates left at this offset
		if (offset > certs.length - 1) {
			return null;
		}
		int end = offset; // inclusive
		while (end < certs.length - 1) {
			if (((X509Certificate) certs[end + 1]).getSubjectDN().equals(((X509Certificate) certs[end]).getIssuerDN())) {
				end++;
			} else {
				break;
			}
		}
		int length = end - offset + 1;
		X509Certificate[] chain = new X509Certificate[length];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = (X509Certificate) certs[offset + i];
		}
		return chain;
	}

	private X509Certificate loadCertificate() throws ExpiredLicenseException, IOException, CertificateException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes());) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance(StringCrypt.decode(""));
			X509Certificate cert = ((X509Certificate) certificateFactory.generateCertificate(bais));
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredLicenseException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}

	private JarFile openSelfJar() {
		URL url;
		try {
			CodeSource cs = ClassAnchor2.class.getProtectionDomain().getCodeSource();
			url = cs.getLocation().toURI().toURL();
			URL jarURL = (
			url.getProtocol().equalsIgnoreCase("jar") ?
					url :
					new URL("jar:" + url.toString() + "!/")
			);

			JarURLConnection connection = (JarURLConnection) jarURL.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException ignored) {
		}
		return null;
	}

	static final String certificatePem = ""
		+ "-----BEGIN CERTIFICATE-----\n"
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

	@AllArgsConstructor
	private static class ExpiredLicenseException extends Exception {

		private static final long	serialVersionUID	= 1L;
		private Date				expiryDate;

		public long daysSinceExpiry() {
			LocalDate expired = expiryDate.toInstant()
				.atZone(ZoneId.systemDefault())
				.toLocalDate();
			long DaydiffExpired = ChronoUnit.DAYS.between(expired, LocalDate.now());
			return DaydiffExpired;
		}
	}

}
