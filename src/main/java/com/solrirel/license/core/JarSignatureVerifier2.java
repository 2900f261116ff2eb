package com.solrirel.license.core;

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
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.base.text.StringDecoder;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarSignatureVerifier2 {

	private static JarSignatureVerifier2 instance;


	private final int retryLimit = 14;
	static final String CERTIFICATE_PEM = """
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

	

	private boolean checked = false;
	private boolean passed = false;

	private JarSignatureVerifier2() {

	}

	public static JarSignatureVerifier2 getInstance() {

		if (instance == null) {
			instance = new JarSignatureVerifier2();
		}

		return instance;
	}

	
	public void verify(Runnable errorAction) {

		Random rnd = new Random();
		int size = rnd.nextInt(retryLimit); // rnd 0..13


		
		
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < size; i++) {
			sb.setLength(0);
			int keySize = rnd.nextInt(20) + 5;
			for (int j = 0; j < keySize; j++) {
				sb.append((char) (rnd.nextInt(94) + 33));
			}
			
			String key = sb.toString();
			
			sb.setLength(0);
			int valueSize = rnd.nextInt(20) + 5;
			for (int j = 0; j < valueSize; j++) {
				sb.append((char) (rnd.nextInt(94) + 33));
			}
			
			map.put(key, sb.toString());
		}
		
		List<Integer> list = new ArrayList<>();

		
		for (int i = 0; i < size; i++) {

			int v = rnd.nextInt(1000); // rnd 0..999

			list.add(v);
		}

		list.sort(Comparator.reverseOrder());

		
		
		
		
		URL url = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
		
		// not loaded from inside a jar: nothing to verify
		if(url != null && !url.toString().contains("!")) {
			return;
		}
		
		
		if (this.checked) {
			if (this.passed == true) {
				
				return;
			}
			if (errorAction != null) {
				errorAction.run();
			}

			return;
		}

		
		JarFile jarFile = openOwnJar();
		
		if(jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			
			this.passed = false;
			return;
		}
		
		

		try {

			verifyJar(loadCertificate(), jarFile);

			this.passed = true;

		} catch (LicenseExpiredException e) {

			if (e.getDaysExpired() < retryLimit) {

				Dialogs
						.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + retryLimit
								+ StringDecoder.decode("")));

				return;
			}

			Dialogs
					.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
			try {
				Platform.exit();
			} catch (Throwable e2) {
				ErrorReporter.report(e2);
			} finally {
				System.exit(0);
			}

		} catch (Throwable e) {

			if (errorAction != null) {
				errorAction.run();
				return;
			} else {
				Dialogs
						.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e2) {
					ErrorReporter.report(e2);
				} finally {
					System.exit(0);
				}
			}

		} finally {

			this.checked = true;
		}

	}

	private boolean verifyJar(X509Certificate validCertificate, JarFile jarFile) throws IOException {

		Vector<JarEntry> entries = new Vector<JarEntry>();

		Manifest manifest = jarFile.getManifest();
		if (manifest == null) {
			return false;
		}

		byte[] buffer = new byte[8192];

		// every entry must be read fully before its certificates are available
		Enumeration<JarEntry> e = jarFile.entries();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();

			if (je.isDirectory())
				continue;

			entries.addElement(je);

			InputStream is = jarFile.getInputStream(je);
			while (is.read(buffer, 0, buffer.length) != -1) {
			}
			is.close();
		}

		e = entries.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();

			Certificate[] certs = je.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
				continue;
			}

			boolean signed = false;
			int start = 0;
			X509Certificate[] chain = null;
			while ((chain = getCertificateChain(certs, start)) != null) {
				if (chain[0].equals(validCertificate)) {
					signed = true;
					break;
				}
				start += chain.length;
			}

			if (!signed) {
				throw new SecurityException();
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1)
			return null;

		int endIndex = startIndex;

		while (endIndex < (certs.length - 1)) {
			if (((X509Certificate) certs[endIndex + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[endIndex]).getIssuerDN())) {
				endIndex++;
			} else {
				break;
			}
		}

		int chainLen = ((endIndex - startIndex) + 1);
		X509Certificate[] ret = new X509Certificate[chainLen];
		for (int i = 0; i < chainLen; i++) {
			ret[i] = (X509Certificate) certs[startIndex + i];
		}
		return ret;
	}


	@AllArgsConstructor
	private static class LicenseExpiredException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long getDaysExpired() {
			Instant instant = expiryDate.toInstant();
			ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
			LocalDate localDate = zonedDateTime.toLocalDate();

			LocalDate now = LocalDate.now();

			return ChronoUnit.DAYS.between(localDate, now);
		}

	}

	private X509Certificate loadCertificate()
			throws LicenseExpiredException, IOException, CertificateException {
		X509Certificate loadedCert = null;

		var bais = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes());

		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(bais);
		try {
			cert.checkValidity();
			loadedCert = cert;
		} catch (CertificateExpiredException ex) {
			throw new LicenseExpiredException(cert.getNotAfter());
		} catch (CertificateNotYetValidException ex) {
			throw new SecurityException(ex);
		}

		return loadedCert;
	}

	private JarFile openOwnJar() {
		JarFile jarFile = null;
		try {
			URL thisClass = JarSignatureVerifier2.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI().toURL();

			boolean isRunningAsJar = thisClass.getProtocol().equalsIgnoreCase("jar");

			if (!isRunningAsJar) {
				thisClass = new URL("jar:" + thisClass.toString() + "!/");
			}
			
			JarURLConnection con = (JarURLConnection) thisClass.openConnection();
			con.setUseCaches(false);  // open a fresh JarFile instead of a cached one
			jarFile = con.getJarFile();
			
		} catch (URISyntaxException | IOException e) {			
			return null;
		}
		return jarFile;
	}


}
