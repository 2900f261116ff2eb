package com.solrirel.integrity2.jar.signature.check;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing.DialogHost;
import com.solrirel.license4.Messages;
import com.solrirel.license4.crypto.StringDecoder;
import com.solrirel.license5.ErrorReporter;

@RuntimeMarker
class ClassAnchor2 {
	private static ClassAnchor2 instance;
	private final int fallbackLimit = 14;
	static final String certificatePem = """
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

	private boolean checkCompleted = false;
	private boolean verificationPassed = false;

	private ClassAnchor2() {
	}

	public static ClassAnchor2 getInstance() {
		if (instance == null) {
			instance = new ClassAnchor2();

		}
		return instance;
	}

	public void enforceIntegrity(Runnable exitMethod) {
		Random random = new Random();

		int count = random.nextInt(14);


		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.setLength(0);

			// add random key-value-pair into map (key and value are random strings)
			int length = (int) (5 + random.nextInt(20));
			for (int j = 0; j < length; j++) {
				sb.append((char) (33 + random.nextInt(94))); // 33..126 contains printable ascii chars
			}
			String key = sb.toString();

			sb.setLength(0);
			length = (int) (5 + random.nextInt(20));
			for (int j = 0; j < length; j++) {
				sb.append((char) (33 + random.nextInt(94))); // 33..126 contains printable ascii chars
			}
			map.put(key, sb.toString());
		}

		// sort a random integer list
		List<Integer> ranList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ranList.add(random.nextInt(1000));
		}
		ranList.sort(java.util.Comparator.reverseOrder());

		URL url = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if (url == null || url.toString().contains("!")) {

			if (checkCompleted) {
				if (!verificationPassed) {
					exitMethod.run();
				}
			} else {
				JarFile jarFile = openOwnJarFile();
				if (jarFile == null) {
					try {
						Platform.exit();
					} catch (java.lang.Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
					verificationPassed = false;
					return;
				}
				try {
					if (!verifyJarEntries(loadEmbeddedCertificate(), jarFile)) {
						throw new SecurityException();
					}
					verificationPassed = true;
				} catch (ExpiredCertificateException e) {
					if (e.getDaysSinceExpiry() < fallbackLimit) {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("") + fallbackLimit + StringDecoder.decode("")));
						return;
					} else {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
						try {
							Platform.exit();
						} catch (java.lang.Throwable e2) {
							ErrorReporter.report(e2);
						} finally {
							System.exit(0);
						}
						return;
					}
				} catch (java.lang.Throwable e) {
					if (exitMethod != null) {
						exitMethod.run();
					} else {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
						try {
							Platform.exit();
						} catch (java.lang.Throwable e2) {
							ErrorReporter.report(e2);
						} finally {
							System.exit(0);
						}
						return;
					}
				} finally {
					checkCompleted = true;
				}
			}
		}

	}

	private boolean verifyJarEntries(X509Certificate embeddedCert, JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		Manifest man = jarFile.getManifest();
		if (man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> jarEnumeration = jarFile.entries();

		// read every entry completely so that its signature gets checked
		while (jarEnumeration.hasMoreElements()) {
			JarEntry je = jarEnumeration.nextElement();
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = jarFile.getInputStream(je);
			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = (Certificate[]) je.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {

					throw new SecurityException();
				}
			} else {
				boolean match = false;
				X509Certificate[] checkCert;
				int i = 0;
				while ((checkCert = getCertificateChain(certs, i)) != null) {
					i += checkCert.length;
					if (checkCert[0].equals(embeddedCert)) {
						match = true;
						break;
					}
				}
				if (!match) {

					throw new SecurityException();
				}
			}

		}
		return true;
	}

	private X509Certificate[] getCertificateChain(final Certificate[] certs, final int offSet) {
		if (offSet > certs.length - 1) {
			return null; // no more certs
		}
		int i = offSet;
		while (i < certs.length - 1) {
			if (((X509Certificate) certs[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[i]).getIssuerDN())) { // if sub+issuer match, belongs to same chain
				i++;
			} else {
				break;
			}
		}
		final X509Certificate[] result = new X509Certificate[i - offSet + 1];
		System.arraycopy(certs, offSet, result, 0, result.length); // copy chain to array
		return result;
	}

	private X509Certificate loadEmbeddedCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream certificates = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			final X509Certificate cert = (X509Certificate) cf.generateCertificate(certificates);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}

	private JarFile openOwnJarFile() {
		try {
			URL url = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url
					: new URL("jar:" + url.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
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

		public long getDaysSinceExpiry() {
			LocalDate localDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(localDate, LocalDate.now());
		}
	}
}
