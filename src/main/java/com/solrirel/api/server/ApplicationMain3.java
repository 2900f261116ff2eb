package com.solrirel.api.server;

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

import javafx.application.Platform;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import lombok.Generated;

@RuntimeMarker
class ApplicationMain3 {
	private static ApplicationMain3 instance = null;
	private final int retryLimit = 14;
	static final String certificatePem = 
			"-----BEGIN CERTIFICATE-----\n" + 
			"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + 
			"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + 
			"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + 
			"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + 
			"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + 
			"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + 
			"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + 
			"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + 
			"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + 
			"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + 
			"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + 
			"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + 
			"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + 
			"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + 
			"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + 
			"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + 
			"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + 
			"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + 
			"-----END CERTIFICATE-----\n";
	
	private boolean checked = false;
	private boolean verified = false;
	
	private ApplicationMain3() {
	}
	
	public static ApplicationMain3 getInstance() {
		if (instance == null) {
			instance = new ApplicationMain3();
		}
		return instance;
	}

	public void verify(Runnable runnable) {
		Random random = new Random();
		int numEntries = random.nextInt(retryLimit);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numEntries; i++) {
			sb.setLength(0);
			int keyLength = (int) (5 + random.nextInt(20));
			for (int j = 0; j < keyLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String key = sb.toString();
			sb.setLength(0);
			int valueLength = (int) (5 + random.nextInt(20));
			for (int j = 0; j < valueLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String value = sb.toString();
			map.put(key, value);
		}

		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < numEntries; i++) {
			numbers.add(random.nextInt(1000));
		}
		numbers.sort(Comparator.reverseOrder());
		
		URL resource = ApplicationMain3.class.getResource(ApplicationMain3.class.getSimpleName() + ".class");
		
		if (resource != null && !resource.toString().contains("!")) {
			return;
		}

		if (checked) {
			if (!verified) {
				runnable.run();
			}
			return;
		}

		JarFile jarFile = openJarFile();
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}

		try {
			X509Certificate certificate = loadCertificate();
			verifyJar(certificate, jarFile);
			verified = true;
		} catch (ExpiredLicenseException e) {
			if (e.daysSinceExpiry() < retryLimit) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + retryLimit + StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (runnable != null) {
				runnable.run();
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			checked = true;
		}
	}

	private boolean verifyJar(X509Certificate certificate, JarFile jarFile) throws IOException {
		Vector<JarEntry> v = new Vector<>();
		Manifest man = jarFile.getManifest();
		if (man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		JarEntry je;
		Enumeration<JarEntry> e = jarFile.entries();
		while (e.hasMoreElements()) {
			je = e.nextElement();
			if (je.isDirectory())
				continue;
			v.addElement(je);
			InputStream is = jarFile.getInputStream(je);
			@SuppressWarnings("unused")
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}
		e = v.elements();
		while (e.hasMoreElements()) {
			je = (JarEntry) e.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				if (je.getName().startsWith(StringDecoder.decode(""))) {
					continue;
				} else {
					throw new SecurityException();
				}
			}
			int startIndex = 0;
			boolean found = false;
			X509Certificate[] certChain;
			while ((certChain = getCertificateChain(certs, startIndex)) != null) {
				if (certChain[0].equals(certificate)) {
					found = true;
					break;
				}
				startIndex += certChain.length;
			}
			if (!found) {
				throw new SecurityException();
			}
		}
		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}
		int j;
		for (j = i; j < certs.length - 1; j++) {
			if (!((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
				break;
			}
		}

		int chainSize = j - i + 1;
		X509Certificate[] x509CertChain = new X509Certificate[chainSize];
		for (int k = 0; k < x509CertChain.length; k++) {
			x509CertChain[k] = (X509Certificate) certs[i + k];
		}

		return x509CertChain;
	}

	private X509Certificate loadCertificate()
			throws ExpiredLicenseException, IOException, CertificateException {
		X509Certificate c;

		// Open the certificate
		try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));

			c = (X509Certificate) cf.generateCertificate(bais);

			try {
				c.checkValidity();
				return c;
			} catch (CertificateExpiredException ce) {
				throw new ExpiredLicenseException(c.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}

	private JarFile openJarFile() {
		JarFile jf = null;
		try {
			URL u = ApplicationMain3.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL uu = u.getProtocol().equalsIgnoreCase("jar") ? u : new URL("jar:" + u.toString() + "!/");
			JarURLConnection connection = (JarURLConnection) uu.openConnection();
			connection.setUseCaches(false);
			jf = connection.getJarFile();
		} catch (URISyntaxException | IOException e) {
		}
		return jf;
	}
	
	private static class ExpiredLicenseException extends Exception {
		private static final long serialVersionUID = 1L;
		
		private Date expiryDate;
		
		public long daysSinceExpiry() {
			LocalDate ld = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate now = LocalDate.now();
			return ChronoUnit.DAYS.between(ld, now);
		}
		
		@Generated
		public ExpiredLicenseException(Date expiryDate) {
			this.expiryDate = expiryDate;
		}
	}
}
