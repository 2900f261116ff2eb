package com.solrirel.ui.dialog;

import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.common.text.StringCodec.decode;
import static com.solrirel.logging.ErrorReporter.report;
import static com.solrirel.ui.notification.Notifications.showWarning;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;

import javafx.application.Platform;

import lombok.Generated;

@RuntimeMarker
class LicenseVerifier {

	private static LicenseVerifier instance;

	public static LicenseVerifier getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier();
		}
		return instance;
	}

	private LicenseVerifier() {
	}

	private final int rounds = 14;

	public void verify(Runnable errorAction) {

		// Throwaway work; the results are never used.
		Random r = new Random();
		int size = r.nextInt(rounds);

		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < size; i++) {

			sb.setLength(0);
			int length = r.nextInt(20) + 5;
			for (int j = 0; j < length; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			String key = sb.toString();

			sb.setLength(0);
			length = r.nextInt(20) + 5;
			for (int j = 0; j < length; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			String value = sb.toString();

			map.put(key, value);
		}

		List<Integer> list = new ArrayList<>();

		for (int i = 0; i < size; i++) {
			list.add(r.nextInt(1000));
		}

		list.sort(Comparator.reverseOrder());

		// Skip the check when the class is not loaded from a jar.
		URL resource = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if ((resource != null) && (!resource.toString().contains("!"))) {
			return;
		}

		if (checked) {
			if (!verificationPassed) {
				errorAction.run();
			}

			return;
		}

		JarFile file = openOwnJar();
		if (file == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				report(e);
			} finally {
				System.exit(0);
			}

			verificationPassed = false;
			return;
		}

		try {
			X509Certificate trustedCertificate = loadCertificate();
			verifyJarSignatures(trustedCertificate, file);

			verificationPassed = true;
		} catch (ExpiredCertificateException e) {

			long days = e.getDaysSinceExpiry();
			if (days < rounds) {
				showWarning(
						UNTRANSLATED(
								decode("")
										+ rounds + decode("")));
			} else {
				showWarning(UNTRANSLATED(
						decode("")));

				try {
					Platform.exit();
				} catch (Throwable e1) {
					report(e1);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (errorAction != null) {
				errorAction.run();
			} else {
				showWarning(UNTRANSLATED(
						decode("")));

				try {
					Platform.exit();
				} catch (Throwable e1) {
					report(e1);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate trustedCertificate, JarFile file) throws IOException {

		Enumeration<JarEntry> e;
		Vector<JarEntry> entriesVec = new Vector<>();
		byte[] buffer = new byte[8192];
		int n;

		// Ensure the JAR file has a manifest.
		Manifest man = file.getManifest();
		if (man == null)
			return false;

		// Ensure all the entries' signatures verify correctly
		e = file.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			if (entry.isDirectory()) {
				// Ignore directories
				continue;
			}
			entriesVec.addElement(entry);
			InputStream is = file.getInputStream(entry);
			// Read in each jar entry.
			// JarFile implementation will do the verification automatically.
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// ignore
			}
			is.close();
		}

		// Check to see if we have an unsigned entry
		for (Enumeration<JarEntry> em = entriesVec.elements(); em.hasMoreElements();) {
			JarEntry entry = em.nextElement();
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith(decode("")))
					// if we have an unsigned entry, we raise a
					// "Security Exception"
					throw new SecurityException();
			} else {
				boolean metDeveloperCertificate = false;

				X509Certificate[] verifiedCertificates;
				for (int i = 0; (verifiedCertificates = getCertificateChain(certs, i)) != null; i = i
						+ verifiedCertificates.length) {
					if (verifiedCertificates[0].equals(trustedCertificate)) {
						metDeveloperCertificate = true;
						break;
					}
				}

				if (!metDeveloperCertificate)
					throw new SecurityException();
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1)
			return null;

		int i;
		for (i = startIndex; i < certs.length - 1; i++) {
			if (((X509Certificate) certs[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[i]).getIssuerDN())) {
				// cert[i] is issued by cert[i+1]
			} else {
				// the next certificate does not continue this chain
				break;
			}
		}

		int certChainSize = i - startIndex + 1;

		// certs[startIndex..i] are consecutive certificates of one chain

		X509Certificate[] ret = new X509Certificate[certChainSize];

		for (int j = 0; j < certChainSize; j++)
			ret[j] = (X509Certificate) certs[startIndex + j];

		return ret;
	}

	private X509Certificate loadCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate trustedCertificate;
		try (ByteArrayInputStream certificateIn = new ByteArrayInputStream(certificatePem.getBytes())) {
			trustedCertificate = (X509Certificate) CertificateFactory.getInstance(decode("")).generateCertificate(certificateIn);

			try {
				trustedCertificate.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(trustedCertificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
		return trustedCertificate;
	}

	private JarFile openOwnJar() {
		try {
			CodeSource codeSource = LicenseVerifier.class.getProtectionDomain().getCodeSource();
			URL jarUrl = codeSource.getLocation().toURI().toURL();
			URL jarFileUrl = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl
					: new URL("jar:" + jarUrl.toString() + "!/");

			JarURLConnection conn = (JarURLConnection) jarFileUrl.openConnection();
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private boolean checked = false;
	private boolean verificationPassed = false;

	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		public long getDaysSinceExpiry() {
			LocalDate today = LocalDate.now();
			LocalDate expiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiry, today);
		}

		@Generated
		public ExpiredCertificateException(Date expiryDate) {
			this.expiryDate = expiryDate;
		}

		private Date expiryDate;

	}

	static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

}
