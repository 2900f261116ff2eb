package com.solrirel.floating.core.security.integrity;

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
import java.util.jar.Manifest;

import com.solrirel.license4.Messages;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing.DialogHost;
import com.solrirel.license5.ErrorReporter;

import javafx.application.Platform;

import lombok.Generated;

@RuntimeMarker
class ClassAnchor2 {
	private ClassAnchor2() {
	}

	private static ClassAnchor2 instance = null;

	public static ClassAnchor2 getInstance() {
		if (instance == null) {
			instance = new ClassAnchor2();
		}
		return instance;
	}

	private final int sampleCount = 14;

	public void verify(Runnable onVerificationFailed) {

		// Random work whose results are never used
		Random rnd = new Random();
		int mapSize = rnd.nextInt(sampleCount);
		Map<String, String> dummyMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mapSize; i++) {
			sb.setLength(0);
			int keyLen = rnd.nextInt(20) + 5;
			for (int j = 0; j < keyLen; j++) {
				int charCode = rnd.nextInt(94) + 33;
				sb.append((char) charCode);
			}
			String key = sb.toString();
			sb.setLength(0);
			int valLen = rnd.nextInt(20) + 5;
			for (int j = 0; j < valLen; j++) {
				int charCode = rnd.nextInt(94) + 33;
				sb.append((char) charCode);
			}
			String val = sb.toString();
			dummyMap.put(key, val);
		}
		List<Integer> dummyList = new ArrayList<>();
		for (int i = 0; i < mapSize; i++) {
			dummyList.add(rnd.nextInt(1000));
		}
		Comparator<Integer> dummyComparator = Comparator.reverseOrder();
		dummyList.sort(dummyComparator);
		// Not loaded from a jar: nothing to verify
		URL currentUrl = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if (currentUrl != null && !currentUrl.toString().contains("!")) {
			return;
		}

		if (executed) {
			if (!verifiedOk) {
				onVerificationFailed.run();
			}
			return;
		}
		JarFile jar = openOwnJarFile();
		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable t1) {
				ErrorReporter.report(t1);
			} finally {
				System.exit(0);
			}
			verifiedOk = false;
			return;
		}
		try {
			X509Certificate embeddedCert = loadEmbeddedCertificate();
			if (!verifyJarSignatures(embeddedCert, jar)) {
				throw new SecurityException();
			}
			verifiedOk = true;
		} catch (ExpiredCertificateException e1) {
			if (e1.daysSinceExpiry() < 14) {
				DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
						StringDecoder.decode(
								"")
								+ 14 + StringDecoder.decode("")));
				return;
			}
			DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode(
					"")));
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			return;
		} catch (Throwable e) {
			if (onVerificationFailed != null) {
				onVerificationFailed.run();
				return;
			} else {
				DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
			return;
		} finally {
			executed = true;
		}
	}

	private static class ExpiredCertificateException extends Exception {
		public long daysSinceExpiry() {
			LocalDate certData = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate now = LocalDate.now();
			return ChronoUnit.DAYS.between(certData, now);
		}

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		@Generated
		public ExpiredCertificateException(Date expiryDate) {
			this.expiryDate = expiryDate;
		}
	}

	private JarFile openOwnJarFile() {
		try {
			URL url = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			JarURLConnection jconn = (JarURLConnection) url.openConnection();
			jconn.setUseCaches(false);
			JarFile file = jconn.getJarFile();
			return file;

		} catch (URISyntaxException | IOException ignored) {
			return null;
		}

	}

	static final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + //
			"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + //
			"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + //
			"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + //
			"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + //
			"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + //
			"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + //
			"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + //
			"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + //
			"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + //
			"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + //
			"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + //
			"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + //
			"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + //
			"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + //
			"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + //
			"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + //
			"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + //
			"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + //
			"-----END CERTIFICATE-----\n";
	private boolean executed = false;
	private boolean verifiedOk = false;

	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jar) throws IOException {
		Enumeration<JarEntry> entries;
		JarEntry jarName;
		Certificate[] certs;

		// Ensure there is a manifest file
		Manifest manifest = jar.getManifest();
		if (manifest == null) {
			return false;
		}

		// Read every entry fully so that its signatures are verified
		byte[] buffer = new byte[8192];
		Vector<JarEntry > entryVector = new Vector<>();
		entries = jar.entries();
		while (entries.hasMoreElements()) {
			jarName = (JarEntry) entries.nextElement();
			if (jarName.isDirectory()) {
				continue;
			}
			entryVector.addElement(jarName);
			InputStream is = jar.getInputStream(jarName);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {

			}
			is.close();
		}

		Enumeration<JarEntry> e = entryVector.elements();

		while (e.hasMoreElements()) {
			jarName = (JarEntry) e.nextElement();

			certs = jarName.getCertificates();
			if (certs == null || certs.length == 0) {
				// Unsigned entries are only allowed under one path prefix
				if (!jarName.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				// The entry must carry a chain that starts with the expected certificate
				boolean signedByExpected = false;
				X509Certificate[] chain;
				for (int index = 0; (chain = extractCertChain(certs, index)) != null; index += chain.length) {
					if (chain[0].equals(certificate)) {
						signedByExpected = true;
						break;
					}
				}
				if (!signedByExpected) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	/*
	 * Extracts the certificate chain that starts at the given index. A following
	 * certificate belongs to the chain as long as its subject is the issuer of the
	 * one before it. Returns null once the index is past the end of the array.
	 */
	private X509Certificate[] extractCertChain(Certificate[] certs, int index) {
		if (index > certs.length - 1) {
			return null;
		}

		int i;
		// Loop until the end of the chain is reached
		for (i = index; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}

		// Create a new certificate array with only one chain
		X509Certificate[] s = new X509Certificate[i - index + 1];
		for (int k = 0; k < s.length; k++) {
			s[k] = (X509Certificate) certs[index + k];
		}
		return s;
	}

	private X509Certificate loadEmbeddedCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory
					.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
			try {
				cert.checkValidity();
				return cert;
			} catch (CertificateExpiredException e) {
				ExpiredCertificateException ex = new ExpiredCertificateException(cert.getNotAfter());
				throw ex;
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}
}
