package com.solrirel.bootstrap.interval;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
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

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.impl.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class IndexKey {

	private static IndexKey instance;
	private final int warningDays = 14;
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
	private boolean checkDone = false;
	private boolean checkPassed = false;

	/**
	 * Do not initiate a new instance, as it is an service class that is is required
	 * to be used as a singleton.
	 */
	private IndexKey() {
	}

	public static IndexKey getInstance() {
		if (instance == null) {
			instance = new IndexKey();
		}
		return instance;
	}

	/**
	 * Verifies that the running jar is signed with the trusted certificate.
	 *
	 * @param failAction action to be executed when jar verification fails
	 */
	@SuppressWarnings("unused")
	public void verify(Runnable failAction) {
		Random random = new Random();
		int size = random.nextInt(warningDays);
		Map<String, String> m = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.setLength(0);
			int kLength = random.nextInt(20) + 5; // key length between 5 and 24
			for (int j = 0; j < kLength; j++) {
				int cn = random.nextInt(94) + 33; // printable characters
				sb.append((char) cn);
			}
			String k = sb.toString();
			sb.setLength(0);
			int vLength = random.nextInt(20) + 5;
			for (int j = 0; j < vLength; j++) {
				int cn = random.nextInt(94) + 33;
				sb.append((char) cn);
			}
			String v = sb.toString();
			m.put(k, v);
		}
		List<Integer> sorted = new ArrayList<Integer>();
		for (int z = 0; z < size; z++) {
			int value = random.nextInt(1000);
			sorted.add(value);
		}
		sorted.sort(Comparator.reverseOrder());
		URL selfResource = IndexKey.class.getResource(IndexKey.class.getSimpleName() + ".class");
		if (!(selfResource == null || selfResource.toString().contains("!"))) {
			return;
		}
		if (checkDone) {
			if (checkPassed) {
				return;
			} else {
				failAction.run();
				return;
			}
		}
		JarFile jarFile = openOwnJar();
		if (jarFile == null) {
			try {
				javafx.application.Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			checkPassed = false;
			return;
		}
		try {
			X509Certificate expectedCertificate;
			expectedCertificate = loadTrustedCertificate();
			verifyJarSignatures(expectedCertificate, jarFile);
			checkPassed = true;
		} catch (ExpiredCertificateException e) {
			if (e.daysSinceExpiry() < warningDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")
								+ warningDays
								+ StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")));
				try {
					javafx.application.Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (failAction != null) {
				failAction.run();
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")));
				try {
					javafx.application.Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
				return;

			}
		} finally {
			checkDone = true;
		}

	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;
		
		public long daysSinceExpiry() {
			LocalDate expiry = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate now = LocalDate.now();
			return ChronoUnit.DAYS.between(expiry, now);
		}
	}

	private boolean verifyJarSignatures(X509Certificate expectedCertificate, JarFile jar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		Manifest certMan = jar.getManifest();
		if (certMan == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry je;
			je = entries.nextElement();
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			InputStream is = jar.getInputStream(je);
			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean noMatch = true;
				X509Certificate[] chain;
				for (int i = 0; (chain = extractCertChain(certs, i)) != null; i += chain.length) {
					if (chain[0].equals(expectedCertificate)) {
						noMatch = false;
						break;
					}
				}
				if (noMatch) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	/**
	 * Extract next certificate chain from list of certificates beginning at 'start'
	 * in a list of ordered certificates
	 *
	 * @param certs list of ordered certificates
	 * @param start start position in list
	 * @return the chain starting at 'start', or null if 'start' is past the end
	 */
	private X509Certificate[] extractCertChain(Certificate[] certs, int start) {
		if (start > certs.length - 1) {
			return null;
		}
		int i;
		for (i = start; i < certs.length - 1; i++) {
			if (!(((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN()))) {
				break;
			}
		}
		X509Certificate[] certChain = new X509Certificate[i - start + 1];
		for (i = 0; i < certChain.length; i++) {
			certChain[i] = (X509Certificate) certs[start + i];
		}
		return certChain;
	}

	private X509Certificate loadTrustedCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate verifiedCertificate = null;
		try (ByteArrayInputStream bin = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate expectedCertificate = (X509Certificate) certificateFactory.generateCertificate(bin);
			try {
				expectedCertificate.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(expectedCertificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			verifiedCertificate = expectedCertificate;
		}
		return verifiedCertificate;
	}

	private JarFile openOwnJar() {
		try {
			java.security.ProtectionDomain protectionDomain = IndexKey.class.getProtectionDomain();
			java.security.CodeSource codeSource = protectionDomain.getCodeSource();
			URL url = codeSource.getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			URLConnection urlConnection = url.openConnection();
			((JarURLConnection) urlConnection).setUseCaches(false);
			JarFile jar = ((JarURLConnection) urlConnection).getJarFile();
			return jar;
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
